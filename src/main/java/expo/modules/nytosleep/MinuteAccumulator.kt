/*
 * Groups accelerometer samples in m/s² into wall-clock minutes and returns a SleepEpoch when a
 * sample for a later minute arrives or flush is called. Each sample's baseline is scored from how
 * far its magnitude is from 1 g, and the minute's peak also counts MotionPeakDetector movement.
 */
package expo.modules.nytosleep

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MinuteAccumulator {
  private var minute = -1L
  private var sum = 0.0
  private var peak = 0.0
  private var count = 0
  private val motionPeaks = MotionPeakDetector()

  fun add(timestamp: Long, ms2X: Float, ms2Y: Float, ms2Z: Float): SleepEpoch? {
    val next = Math.floorDiv(timestamp, 60_000L) * 60_000L
    if (minute >= 0L && next < minute) return null
    val completed = if (minute >= 0L && next != minute) flush() else null
    if (minute != next) minute = next
    // Example: a magnitude of 1.6 g gives |1.6 − 1| / 1.2 × 100 = 50, and anything from 2.2 g
    // upward is capped at 100.
    val baseline = min(100.0, max(0.0, abs(sqrt((ms2X * ms2X + ms2Y * ms2Y + ms2Z * ms2Z).toDouble()) / 9.80665 - 1.0) / 1.2 * 100.0))
    val narrowband = motionPeaks.add(timestamp, ms2X / 9.80665, ms2Y / 9.80665, ms2Z / 9.80665)
    val activity = min(100.0, max(baseline, narrowband / 1.2 * 100.0))
    sum += baseline
    peak = max(peak, activity)
    count += 1
    return completed
  }

  fun flush(): SleepEpoch? {
    // Minutes with fewer than 5 samples are dropped, but the state is reset either way.
    val result = if (minute >= 0L && count >= 5) SleepEpoch(minute, sum / count, count, peak) else null
    minute = -1L
    sum = 0.0
    peak = 0.0
    count = 0
    return result
  }
}
