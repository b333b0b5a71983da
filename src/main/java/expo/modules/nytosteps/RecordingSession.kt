/*
 * Recording state: owner, per-session generation tag, start epoch millis and zone ID.
 */
package expo.modules.nytosteps

data class RecordingSession(val owner: String, val generation: String, val startedAt: Long, val zone: String)
