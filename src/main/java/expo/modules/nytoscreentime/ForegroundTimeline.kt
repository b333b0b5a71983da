/*
 * Adds up how long each app is in the foreground inside the window from startMs to endMs, using a
 * time-ordered stream of lifecycle and screen events. Each accept first credits the time since the
 * last event to the app that was active before it, then updates the active app and the screen
 * flags. finish credits the rest of the window up to endMs and then ignores all later calls. Time
 * counts only while an app is active, the screen is interactive and the device is not locked.
 * Totals are kept per app and per hour bucket.
 */
package expo.modules.nytoscreentime

class ForegroundTimeline(
  private val startMs: Long,
  private val endMs: Long
) {
  enum class Kind { RESUME, PAUSE, STOP, SCREEN_ON, SCREEN_OFF, UNLOCK, LOCK, SHUTDOWN }

  data class HourApp(val hourStartMs: Long, val packageName: String)

  private val appMillis = LinkedHashMap<String, Long>()
  private val hourAppMillis = LinkedHashMap<HourApp, Long>()
  private var cursorMs = startMs
  private var lastEventMs = Long.MIN_VALUE
  private var activePackage: String? = null
  private var activeClass: String? = null
  var observedInRange = false
    private set
  var hasScreenState = false
    private set
  /**
   * Starts false, so no time is credited until a SCREEN_ON or UNLOCK event arrives.
   */
  private var interactive = false
  private var locked = false
  private var finished = false

  fun accept(kind: Kind, packageName: String?, className: String?, atMs: Long) {
    // Drops events after finish, at or after endMs, or earlier than the previous event; events
    // with equal timestamps are still accepted.
    if (finished || atMs >= endMs || atMs < lastEventMs) return
    lastEventMs = atMs
    if (atMs >= startMs) observedInRange = true
    // Time is credited before the state change, so the gap goes to the app that was active before
    // this event; events before startMs are clamped and credit nothing.
    accrue(atMs.coerceAtLeast(startMs))
    when (kind) {
      Kind.RESUME -> {
        if (!packageName.isNullOrBlank()) {
          activePackage = packageName
          activeClass = className
        }
      }
      Kind.PAUSE, Kind.STOP -> {
        // Clears the active app only when the package matches and either the classes match or one
        // class is null, so a pause for a different class of the same package keeps the app
        // active.
        if (
          packageName == activePackage &&
          (
            className == activeClass ||
              className == null ||
              activeClass == null
            )
        ) {
          activePackage = null
          activeClass = null
        }
      }
      Kind.SCREEN_ON -> {
        hasScreenState = true
        interactive = true
      }
      Kind.UNLOCK -> {
        hasScreenState = true
        interactive = true
        locked = false
      }
      Kind.LOCK -> {
        hasScreenState = true
        locked = true
      }
      Kind.SCREEN_OFF -> {
        hasScreenState = true
        interactive = false
      }
      Kind.SHUTDOWN -> {
        hasScreenState = true
        interactive = false
        activePackage = null
        activeClass = null
      }
    }
  }

  fun finish() {
    if (finished) return
    accrue(endMs)
    finished = true
  }

  fun apps(): Map<String, Long> = appMillis.toMap()

  fun hourlyApps(): Map<HourApp, Long> = hourAppMillis.toMap()

  fun totalMillis(): Long = appMillis.values.sum()

  // Credits the time since the cursor to the active app, split into hour buckets counted from startMs.
  private fun accrue(atMs: Long) {
    val from = cursorMs.coerceAtLeast(startMs)
    val to = atMs.coerceIn(startMs, endMs)
    // The cursor never moves backward.
    cursorMs = maxOf(cursorMs, to)
    val usagePackage = activePackage ?: return
    if (!interactive || locked) return

    var segmentStart = from
    while (segmentStart < to) {
      // With startMs 0, a segment starting at 5,400,000 falls in the bucket starting at 3,600,000
      // and ends by 7,200,000 at the latest.
      val hourStart = startMs + (segmentStart - startMs) / HOUR_MS * HOUR_MS
      var segmentEnd = minOf(to, hourStart + HOUR_MS)
      if (segmentEnd <= segmentStart) segmentEnd = to
      val elapsed = segmentEnd - segmentStart
      appMillis[usagePackage] = (appMillis[usagePackage] ?: 0L) + elapsed
      val key = HourApp(hourStart, usagePackage)
      hourAppMillis[key] = (hourAppMillis[key] ?: 0L) + elapsed
      segmentStart += elapsed
    }
  }

  companion object {
    private const val HOUR_MS = 1000L * 60L * 60L
  }
}
