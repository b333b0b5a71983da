/*
 * Measures movement in g as the distance of each sample from a running gravity estimate, which is
 * kept between calls with the last timestamp.
 */
package expo.modules.nytosleep

import kotlin.math.max
import kotlin.math.sqrt

// The adaptive accumulator approximates gravity before deriving movement.
class MotionPeakDetector {
  private var gravity: DoubleArray? = null
  private var lastAt = 0L

  fun add(timestamp: Long, x: Double, y: Double, z: Double): Double {
    if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return 0.0
    val previous = gravity
    // The first sample, a timestamp that goes backwards or a gap of 5 s or more reseeds gravity
    // and reports 0.
    if (previous == null || lastAt > timestamp || timestamp - lastAt >= 5_000L) {
      gravity = doubleArrayOf(x, y, z)
      lastAt = timestamp
      return 0.0
    }
    // For a 100 ms gap, 1000 / 1100 ≈ 0.91 of the old estimate is kept, so longer gaps let the new
    // sample count more.
    val smoothing = 1_000.0 / (max(0L, timestamp - lastAt) + 1_000.0)
    var movement = 0.0
    doubleArrayOf(x, y, z).forEachIndexed { index, value ->
      previous[index] = previous[index] * smoothing + value * (1.0 - smoothing)
      val delta = value - previous[index]
      movement += delta * delta
    }
    lastAt = timestamp
    return sqrt(movement)
  }
}
