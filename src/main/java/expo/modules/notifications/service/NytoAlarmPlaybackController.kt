/*
 * Keeps at most one player id as current and turns start, focus and stop events for that id into
 * the onPlay, onPause and onStop callbacks. Events naming any other id are ignored. All three
 * methods synchronize on the instance, so the id and the paused flag change together.
 */
package expo.modules.notifications.service

import android.media.AudioManager

/**
 * Tracks the active alarm player and drives play, pause and stop on audio focus changes.
 */
internal class NytoAlarmPlaybackController(
  private val onPlay: () -> Unit,
  private val onPause: () -> Unit,
  private val onStop: () -> Unit
) {
  var activePlayerId: String? = null
    private set
  var isPaused: Boolean = false
    private set

  @Synchronized
  fun start(playerId: String) {
    require(playerId.isNotBlank())
    // Starting the current id again does nothing. Starting a different id replaces it without
    // calling onStop for the old one.
    if (activePlayerId == playerId) return
    activePlayerId = playerId
    isPaused = false
    onPlay()
  }

  @Synchronized
  fun onFocusChange(playerId: String, change: Int) {
    if (activePlayerId != playerId) return
    // Only gain, transient loss and permanent loss act here; any other value, such as loss with
    // ducking, changes nothing.
    when (change) {
      AudioManager.AUDIOFOCUS_GAIN -> {
        if (isPaused) {
          isPaused = false
          onPlay()
        }
      }
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
        if (!isPaused) {
          isPaused = true
          onPause()
        }
      }
      AudioManager.AUDIOFOCUS_LOSS -> stop(playerId)
    }
  }

  @Synchronized
  fun stop(playerId: String) {
    if (activePlayerId != playerId) return
    activePlayerId = null
    isPaused = false
    onStop()
  }
}
