// Part of the small working replacement of expo-notifications (the library that the app adds to):
// presents a notification now, posting it through Android's NotificationManager under its
// identifier on the library's default channel.
package expo.modules.notifications.service.delegates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.notifications.presentation.builders.ExpoNotificationBuilder
import kotlinx.coroutines.runBlocking

class ExpoPresentationDelegate(private val context: Context) {
  fun presentNotification(notification: Notification, behavior: NotificationBehaviorRecord?) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
      NotificationChannel(
        ExpoNotificationBuilder.DEFAULT_CHANNEL,
        "Notifications",
        NotificationManager.IMPORTANCE_DEFAULT
      )
    )
    val built = runBlocking {
      ExpoNotificationBuilder(context, notification, SharedPreferencesNotificationCategoriesStore(context))
        .apply { setAllowedBehavior(behavior) }
        .build()
    }
    manager.notify(notification.notificationRequest.identifier, 0, built)
  }
}
