/*
 * Holds one stored epoch of movement data and exposes it as a string-keyed map.
 */
package expo.modules.nytosleep

data class SleepEpoch(val t: Long, val activity: Double, val samples: Int, val peakActivity: Double) {
  fun asMap() = mapOf("t" to t, "activity" to activity, "samples" to samples, "peakActivity" to peakActivity)
}
