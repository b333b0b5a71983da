/*
 * Checks that applyCollapsed replaces a notification's actions with one custom layout, used for
 * both the collapsed and the big view. The layout shows the status text, or NYTO when the status
 * is null, and wires three tap targets to the given broadcast intents in order.
 */
package expo.modules.notifications

import android.app.PendingIntent
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import com.taldavio.app.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickNotificationViewsTest {
  /**
   * Each call uses request code 0, but the intent actions differ, so every tap target gets its own
   * PendingIntent.
   */
  private fun tap(action: String) = PendingIntent.getBroadcast(app, 0, Intent(action), PendingIntent.FLAG_IMMUTABLE)

  @Test
  fun collapsedViewShowsTheStatusAndThreeTapTargets() {
    for ((status, shown) in listOf(null to "NYTO", "2 glasses today" to "2 glasses today")) {
      // The Old action is added first so the test can prove that applyCollapsed removes existing
      // actions.
      val builder = NotificationCompat.Builder(app, "quick").addAction(0, "Old", tap("old"))
      NytoQuickNotificationViews.applyCollapsed(app, builder, status, tap("cigarette"), tap("water"), tap("camera"))
      val notification = builder.build()
      assertTrue(notification.actions.isNullOrEmpty())
      assertEquals(R.layout.nyto_quick_notification, notification.contentView.layoutId)
      assertEquals(R.layout.nyto_quick_notification, notification.bigContentView.layoutId)
      val view = notification.contentView.apply(app, FrameLayout(app))
      assertEquals(shown, view.findViewById<TextView>(R.id.nyto_quick_status).text.toString())
      val targets = listOf(R.id.nyto_quick_cigarette, R.id.nyto_quick_water, R.id.nyto_quick_camera)
      // Each click fires that target's PendingIntent. The action of the last recorded broadcast
      // shows which target was tapped.
      assertEquals(listOf("cigarette", "water", "camera"), targets.map { id ->
        view.findViewById<android.view.View>(id).performClick()
        shadowOf(app).broadcastIntents.last().action
      })
    }
  }
}
