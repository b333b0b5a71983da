/*
 * Tests NytoScreenTime's usage-access status, the order of its settings screens, readDayAsync and
 * ForegroundTimeline, which turns usage events into foreground time per app and per hour. The test
 * switches usage access through the AppOps mode, and the usage shadow supplies the events that
 * readDayAsync reads.
 */
package expo.modules.nytoscreentime

import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Process
import android.provider.Settings
import com.facebook.react.ReactHost
import com.taldavio.app.app
import com.taldavio.app.js
import com.taldavio.app.startApp
import expo.modules.nytoscreentime.ForegroundTimeline.HourApp
import expo.modules.nytoscreentime.ForegroundTimeline.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NytoScreenTimeTest {
  private lateinit var host: ReactHost
  private val minute = 60_000L
  /**
   * Integer division drops to the hour, then goes back ten more hours. For example, a time of 10.5
   * h gives 0 ms, so the day test's events fall on whole-hour offsets.
   */
  private val start = (System.currentTimeMillis() / 3_600_000L - 10) * 3_600_000L
  private val usage get() = shadowOf(app.getSystemService(UsageStatsManager::class.java))

  @Before
  fun startTheApp() {
    host = startApp()
  }

  private fun screen(function: String, vararg args: Any?) = host.js("NytoScreenTime", function, *args)

  private fun access(mode: Int) =
    shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

  private fun settingsApp(vararg intents: Intent) {
    // With checkActivities on, startActivity needs an intent that resolves. The ResolveInfo
    // entries added here decide which settings screens exist.
    shadowOf(app).checkActivities(true)
    intents.forEach {
      shadowOf(app.packageManager).addResolveInfoForIntent(it, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "settings"; name = it.action }
      })
    }
  }

  @Test
  fun statusFollowsUsageAccess() {
    access(AppOpsManager.MODE_ALLOWED)
    assertEquals("granted", screen("getStatusAsync"))
    access(AppOpsManager.MODE_IGNORED)
    assertEquals("ask", screen("getStatusAsync"))
  }

  @Test
  fun settingsScreensOpenForTheAppFallingBackInOrder() {
    val packageUri = Uri.parse("package:com.taldavio.app")
    // Nothing is checked for resolving yet, so the usage-access screen for this package opens.
    assertEquals("usage-access", screen("openUsageAccessSettingsAsync"))
    val opened = shadowOf(app).nextStartedActivity
    assertEquals(listOf(Settings.ACTION_USAGE_ACCESS_SETTINGS, packageUri), listOf(opened.action, opened.data))
    screen("openAppDetailsAsync")
    assertEquals(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri).action, shadowOf(app).nextStartedActivity.action)

    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
    settingsApp(details)
    // If only app details resolves, the call falls back to it. If plain usage access also
    // resolves, plain usage access wins over app details. So the order is: usage access for the
    // package, then plain usage access, then app details.
    assertEquals("app-details", screen("openUsageAccessSettingsAsync"))
    assertEquals(packageUri, shadowOf(app).nextStartedActivity.data)
    settingsApp(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    assertEquals("usage-access", screen("openUsageAccessSettingsAsync"))
    assertNull(shadowOf(app).nextStartedActivity.data)
  }

  @Test
  fun readDayGivesMinutesPerAppAndHourlyRows() {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.maps"
      applicationInfo = ApplicationInfo().apply { packageName = "com.maps"; nonLocalizedLabel = "Maps" }
    })
    usage.addEvent("android", start - 30 * minute, Event.SCREEN_INTERACTIVE)
    usage.addEvent("com.chat", start - 10 * minute, Event.ACTIVITY_RESUMED)
    usage.addEvent("com.chat", start + 20 * minute, Event.ACTIVITY_PAUSED)
    usage.addEvent("com.maps", start + 50 * minute, Event.ACTIVITY_RESUMED)
    usage.addEvent("android", start + 90 * minute, Event.SCREEN_NON_INTERACTIVE)
    val end = (start + 8 * 3_600_000L).toDouble()

    val day = screen("readDayAsync", start.toDouble(), end) as Map<*, *>
    // Only unlocked time inside the window counts. Chat counts from start to start+20, which is 20
    // minutes, because its earlier 10 minutes fall before the window. Maps counts from start+50
    // until the screen goes off at start+90, which is 40 minutes. That makes 60 in total.
    assertEquals(60.0, day["totalMinutes"])
    // Here Maps, with more minutes, comes first. An installed package shows its label, and chat,
    // which is not installed, shows its package name.
    assertEquals(
      listOf(mapOf("packageName" to "com.maps", "appName" to "Maps", "minutes" to 40.0),
        mapOf("packageName" to "com.chat", "appName" to "com.chat", "minutes" to 20.0)),
      day["apps"]
    )
    // Rows split time by hour: Maps' 40 minutes become 10 in the first hour (50 to 60) and 30 in
    // the next (60 to 90).
    assertEquals(
      listOf(listOf(start, "com.chat", 20.0), listOf(start, "com.maps", 10.0), listOf(start + 3_600_000L, "com.maps", 30.0)),
      (day["rows"] as List<*>).map { (it as Map<*, *>).let { row -> listOf((row["hourStartMs"] as Double).toLong(), row["packageName"], row["minutes"]) } }
    )

    // Each of these gives null: a 27-hour window, a NaN start, and a window ending 40 hours back,
    // even with an event inside it.
    assertNull(screen("readDayAsync", start.toDouble(), start + 27.0 * 3_600_000L))
    assertNull(screen("readDayAsync", Double.NaN, end))
    usage.addEvent("com.chat", start - 50 * 3_600_000L, Event.ACTIVITY_RESUMED)
    assertNull(screen("readDayAsync", start - 51.0 * 3_600_000L, start - 40.0 * 3_600_000L))
    access(AppOpsManager.MODE_IGNORED)
    // Without usage access the call gives null instead of rejecting.
    assertNull(screen("readDayAsync", start.toDouble(), end))
  }

  @Test
  fun timelineCountsOnlyUnlockedScreenTimeOfTheActiveApp() {
    // The window is three hours from 1 000 ms. Counting starts at 1 000, not at the resume at 500.
    val timeline = ForegroundTimeline(1_000L, 1_000L + 3 * 3_600_000L)
    timeline.accept(Kind.SCREEN_ON, null, null, 0L)
    timeline.accept(Kind.RESUME, "a", "A1", 500L)
    timeline.accept(Kind.LOCK, null, null, 1_000L + 10 * minute)
    timeline.accept(Kind.UNLOCK, null, null, 1_000L + 15 * minute)
    // The pause that carries A2 does not end the resume that carried A1.
    timeline.accept(Kind.PAUSE, "a", "A2", 1_000L + 20 * minute)
    timeline.accept(Kind.SCREEN_OFF, null, null, 1_000L + 70 * minute)
    timeline.accept(Kind.SCREEN_ON, null, null, 1_000L + 80 * minute)
    // This pause, stamped at 30 minutes but arriving after the screen came back on at 80, changes
    // nothing. The count runs on to the pause at 90.
    timeline.accept(Kind.PAUSE, "a", "A1", 1_000L + 30 * minute)
    timeline.accept(Kind.PAUSE, "a", "A1", 1_000L + 90 * minute)
    // b resumes exactly at the window end and gets no entry.
    timeline.accept(Kind.RESUME, "b", null, 1_000L + 3 * 3_600_000L)
    timeline.finish()
    // a gets 10 minutes before the lock, 55 from unlock to screen-off, and 10 from 80 to 90, which
    // makes 75. By hour that is 10 + 45 = 55 in the first hour and 10 + 10 = 20 in the second.
    assertEquals(mapOf("a" to 75 * minute), timeline.apps())
    assertEquals(
      mapOf(HourApp(1_000L, "a") to 55 * minute, HourApp(1_000L + 3_600_000L, "a") to 20 * minute),
      timeline.hourlyApps()
    )
  }
}
