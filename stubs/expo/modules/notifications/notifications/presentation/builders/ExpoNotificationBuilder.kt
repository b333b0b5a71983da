// Part of the small working replacement of expo-notifications (the library that the app adds to):
// builds an Android notification from a notification's content, on the library's default channel.
package expo.modules.notifications.notifications.presentation.builders

import android.content.Context
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.service.delegates.SharedPreferencesNotificationCategoriesStore

/**
 * Builds the notification from title, text and priority only, on a fixed channel. The categories
 * store is never read, so no category actions are added, unlike the library's builder.
 */
class ExpoNotificationBuilder(
  private val context: Context,
  private val notification: Notification,
  private val categoriesStore: SharedPreferencesNotificationCategoriesStore
) {
  private var behavior: NotificationBehaviorRecord? = null

  fun setAllowedBehavior(behavior: NotificationBehaviorRecord?) {
    this.behavior = behavior
  }

  @Suppress("DEPRECATION")
  suspend fun build(): android.app.Notification {
    val content = notification.notificationRequest.content
    val priority = when (behavior?.priority) {
      "high" -> android.app.Notification.PRIORITY_HIGH
      else -> content.priority?.nativeValue ?: android.app.Notification.PRIORITY_DEFAULT
    }
    return android.app.Notification.Builder(context, DEFAULT_CHANNEL)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(content.title)
      .setContentText(content.text)
      .setPriority(priority)
      .setAutoCancel(true)
      .build()
  }

  companion object {
    const val DEFAULT_CHANNEL = "expo-notifications-default"
  }
}
