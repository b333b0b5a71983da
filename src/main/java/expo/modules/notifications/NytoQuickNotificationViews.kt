/*
 * Replaces a notification builder's content with one custom layout. The layout shows a status
 * text, or NYTO when the status is null, and three tap targets, each firing its own PendingIntent.
 */
package expo.modules.notifications

import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat

internal object NytoQuickNotificationViews {
  fun applyCollapsed(
    context: Context,
    builder: NotificationCompat.Builder,
    status: CharSequence?,
    cigarette: PendingIntent,
    water: PendingIntent,
    camera: PendingIntent
  ) {
    val views = RemoteViews(context.packageName, R.layout.nyto_quick_notification)
    views.setTextViewText(R.id.nyto_quick_status, status ?: "NYTO")
    views.setOnClickPendingIntent(R.id.nyto_quick_cigarette, cigarette)
    views.setOnClickPendingIntent(R.id.nyto_quick_water, water)
    views.setOnClickPendingIntent(R.id.nyto_quick_camera, camera)
    // Removes any action buttons added earlier, so only the layout's three targets remain. The
    // same RemoteViews then serves as both collapsed and expanded content inside the
    // system-decorated frame.
    builder.clearActions()
    builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
    builder.setCustomContentView(views)
    builder.setCustomBigContentView(views)
  }
}
