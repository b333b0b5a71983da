/*
 * Exposes Android usage-access status, settings shortcuts and a per-day app-usage summary to
 * JavaScript as an Expo module. Each JS call goes through definition(). readDayAsync checks its
 * numbers and passes them to readDay, which checks access, the user's unlock state and the
 * requested window. It then feeds usage events into a ForegroundTimeline and turns that timeline's
 * per-app and per-hour millisecond totals into lists of minute values. hasAccess is shared by
 * getStatusAsync and readDay, so both decide access the same way; a null result from readDay means
 * the day could not be read or is not trusted.
 */
package expo.modules.nytoscreentime

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Process
import android.os.UserManager

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

public class NytoScreenTimeModule : Module() {
  /**
   * Throws if no React context is attached; because the application context is used, each
   * startActivity call below adds FLAG_ACTIVITY_NEW_TASK.
   */
  private fun context(): Context = requireNotNull(appContext.reactContext).applicationContext

  private fun hasAccess(context: Context): Boolean {
    val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
      ?: return false
    // unsafeCheckOpNoThrow exists from API 29; older releases use the deprecated checkOpNoThrow
    // with the same arguments.
    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      appOps.unsafeCheckOpNoThrow(
        AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(),
        context.packageName,
      )
    } else {
      @Suppress("DEPRECATION")
      appOps.checkOpNoThrow(
        AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(),
        context.packageName,
      )
    }
    // MODE_DEFAULT means the app op was not set explicitly, so the decision falls back to whether
    // the PACKAGE_USAGE_STATS permission is granted.
    return when (mode) {
      AppOpsManager.MODE_ALLOWED -> true
      AppOpsManager.MODE_DEFAULT -> context.checkSelfPermission(
        "android.permission.PACKAGE_USAGE_STATS",
      ) == PackageManager.PERMISSION_GRANTED
      else -> false
    }
  }

  private fun appLabel(context: Context, packageName: String): String =
    try {
      val info = context.packageManager.getApplicationInfo(packageName, 0)
      // A blank label falls back to the package name, for example a label of "  " trims to "" and
      // yields the package name.
      info.loadLabel(context.packageManager).toString().trim().ifEmpty { packageName }
    } catch (_: PackageManager.NameNotFoundException) {
      packageName
    }

  private fun readDay(context: Context, requestedStart: Long, requestedEnd: Long): Map<String, Any>? {
    if (!hasAccess(context)) return null
    val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
      ?: return null
    val userManager = context.getSystemService(Context.USER_SERVICE) as? UserManager
    // If UserManager is unavailable this check is skipped; a locked user returns null before any
    // query.
    if (userManager != null && !userManager.isUserUnlocked) return null

    val now = System.currentTimeMillis()
    val end = minOf(requestedEnd, now)
    // The 26-hour cap is checked against the requested end, not the clipped one. It allows a
    // 25-hour day: 0 to 93,600,000 ms passes, one millisecond more returns null. A start at or
    // after now also fails, because end becomes now.
    if (requestedStart < 0 || end <= requestedStart || requestedEnd - requestedStart > 26L * 60L * 60L * 1000L) {
      return null
    }

    val timeline = ForegroundTimeline(requestedStart, end)

    // Query dayStart - 24h so an app already open at dayStart gets initial state.
    val queryStart = maxOf(0L, requestedStart - 24L * 60L * 60L * 1000L)
    val events = usageStats.queryEvents(queryStart, end)
    if (events != null) {
      // One Event object is reused; getNextEvent overwrites its fields, so each event is fully
      // handled before the next read.
      val event = UsageEvents.Event()
      while (events.hasNextEvent()) {
        events.getNextEvent(event)
        // Event types not listed here are skipped by the continue.
        val kind = when (event.eventType) {
          UsageEvents.Event.ACTIVITY_RESUMED -> ForegroundTimeline.Kind.RESUME
          UsageEvents.Event.ACTIVITY_PAUSED -> ForegroundTimeline.Kind.PAUSE
          UsageEvents.Event.ACTIVITY_STOPPED -> ForegroundTimeline.Kind.STOP
          UsageEvents.Event.DEVICE_SHUTDOWN -> ForegroundTimeline.Kind.SHUTDOWN
          UsageEvents.Event.SCREEN_INTERACTIVE -> ForegroundTimeline.Kind.SCREEN_ON
          UsageEvents.Event.SCREEN_NON_INTERACTIVE -> ForegroundTimeline.Kind.SCREEN_OFF
          UsageEvents.Event.KEYGUARD_SHOWN -> ForegroundTimeline.Kind.LOCK
          UsageEvents.Event.KEYGUARD_HIDDEN -> ForegroundTimeline.Kind.UNLOCK
          else -> null
        } ?: continue
        timeline.accept(kind, event.packageName, event.className, event.timeStamp)
      }
      // finish runs once, after the last event has been accepted.
      timeline.finish()
    }
    // Without screen interactivity events, or with nothing observed in range,
    // the event log is not trusted for this day.
    if (events == null || !timeline.hasScreenState || (!timeline.observedInRange && timeline.totalMillis() == 0L))
      return null

    val appTotals = timeline.apps()

    // Apps are ordered by descending time, and milliseconds become fractional minutes, so 90,000
    // ms gives 1.5.
    val apps = appTotals
      .entries
      .sortedByDescending { it.value }
      .map { app ->
        mapOf(
          "packageName" to app.key,
          "appName" to appLabel(context, app.key),
          "minutes" to app.value.toDouble() / 60_000.0,
        )
      }

    // Rows are sorted by hour start and then by package name, so the order does not depend on map
    // iteration.
    val rows = timeline
      .hourlyApps()
      .entries
      .sortedWith(compareBy({ it.key.hourStartMs }, { it.key.packageName }))
      .map { row ->
        mapOf(
          "hourStartMs" to row.key.hourStartMs.toDouble(),
          "packageName" to row.key.packageName,
          "minutes" to row.value.toDouble() / 60_000.0,
        )
      }

    // totalMinutes is the sum of the per-app totals, so it matches the apps list.
    return mapOf(
      "source" to "events",
      "totalMinutes" to appTotals.values.sum().toDouble() / 60_000.0,
      "apps" to apps,
      "rows" to rows,
    )
  }

  override fun definition() = ModuleDefinition {
    Name("NytoScreenTime")

    AsyncFunction("getStatusAsync") {
      val context = context()
      when {
        // A missing usage stats service is reported before access is checked.
        context.getSystemService(Context.USAGE_STATS_SERVICE) == null -> "unavailable"
        hasAccess(context) -> "granted"
        else -> "ask"
      }
    }

    AsyncFunction("openUsageAccessSettingsAsync") {
      val context = context()
      val packageUri = Uri.parse("package:${context.packageName}")
      // Try each candidate in order; the first one that starts is reported.
      for ((intent, mode) in listOf(
        Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, packageUri) to "usage-access",
        Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS) to "usage-access",
        Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          packageUri,
        ) to "app-details",
      )) {
        try {
          context.startActivity(
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
          // The first intent that starts without an exception decides the returned mode; if none
          // starts, the result is "unavailable".
          return@AsyncFunction mode
        } catch (_: android.content.ActivityNotFoundException) {
          continue
        } catch (_: SecurityException) {
          continue
        }
      }
      "unavailable"
    }

    // Unlike openUsageAccessSettingsAsync, this has no fallback, so a failure to start the
    // activity reaches JS as an error.
    AsyncFunction("openAppDetailsAsync") {
      val context = context()
      context.startActivity(
        Intent(
          android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }

    // Infinite or NaN bounds give null; toLong drops any fractional milliseconds.
    AsyncFunction("readDayAsync") { startMs: Double, endMs: Double ->
      if (!startMs.isFinite() || !endMs.isFinite()) return@AsyncFunction null
      try {
        readDay(context(), startMs.toLong(), endMs.toLong())
      } catch (_: SecurityException) {
        null
      }
    }
  }
}
