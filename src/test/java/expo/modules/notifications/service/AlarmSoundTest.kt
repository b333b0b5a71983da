/*
 * Drives alarm sound end to end: JavaScript calls into NytoSleep, which starts
 * NytoAlarmPlaybackService, and the test watches that service's MediaPlayer and audio focus
 * request through Robolectric shadows. The Before step makes every media source one minute long
 * and records each new player with its shadow. It also sets the alarm stream volume and makes
 * night the alarm owner, so every test starts from that owner. The tests cover previews, ringing,
 * stopping by alarm or player id, reconcile, suppression, focus changes, fade, the ten-minute end
 * and the playback controller on its own.
 */
package expo.modules.notifications.service

import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import com.facebook.react.ReactHost
import com.taldavio.app.app
import com.taldavio.app.js
import com.taldavio.app.settled
import com.taldavio.app.startApp
import com.taldavio.app.startRecordedService
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmSoundTest {
  private lateinit var host: ReactHost
  /**
   * Filled by the create listener in creation order. The player and state getters always read the
   * newest entry.
   */
  private val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
  private val audio get() = app.getSystemService(AudioManager::class.java)
  private val player get() = players.last().first
  private val state get() = players.last().second.state

  @Before
  fun device() {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
    host = startApp()
    // After this call, calls that name a different owner, such as ring(owner = "day"), are refused
    // or change nothing.
    sleep("setAlarmOwnerAsync", "night")
  }

  private fun sleep(function: String, vararg args: Any?) = host.js("NytoSleep", function, *args)

  private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

  /**
   * Returns the promise without waiting for it. This lets a caller first build the service that
   * the call started. The volume and fade go into the two Number positions that playAlarm reads.
   */
  private fun ring(owner: String = "night", volume: Double = 1.0, fade: Double = 0.0) =
    host.call("NytoSleep", "playWakeAlarmAsync", "waves", "player-1", volume, owner, "alarm-1", "Wake up", "Morning", fade)

  /**
   * startRecordedService must run before settled. Without a started service the promise only
   * settles, as false, after five seconds, as the owner test below shows.
   */
  private fun wakeAlarm(volume: Double = 1.0, fade: Double = 0.0): NytoAlarmPlaybackService {
    val promise = ring(volume = volume, fade = fade)
    val service = startRecordedService(NytoAlarmPlaybackService::class.java)
    assertEquals(true, promise.settled().value)
    return service
  }

  private fun delivered(identifier: String = "nyto-sleep-alarm-7", sound: String = "bell") = Notification(
    NotificationRequest(
      identifier,
      NotificationContent.Builder().setTitle("Alarm").setText("Morning")
        .setBody(JSONObject().put("ownerId", "night").put("alarmId", "alarm-7").put("alarmSound", sound)).build(),
      null
    )
  )

  @Test
  fun previewLoopsTheListedSoundForItsOwnerOnly() {
    // A volume of 1.4 plays at 1, as the shadow's leftVolume shows.
    assertEquals(true, sleep("playAlarmSoundAsync", "orbit", "night", 1.4))
    assertTrue(players.last().second.sourceUri.toString().endsWith("/${0x7f12005b}"))
    assertTrue(player.isLooping)
    assertEquals(State.STARTED, state)
    assertEquals(1f, players.last().second.leftVolume)

    // A call for another owner leaves the volume unchanged, and a negative volume is played as 0.
    sleep("setAlarmSoundVolumeAsync", "other", 0.2)
    assertEquals(1f, players.last().second.leftVolume)
    sleep("setAlarmSoundVolumeAsync", "night", -0.5)
    assertEquals(0f, players.last().second.leftVolume)
    sleep("stopAlarmSoundAsync", "other")
    assertEquals(State.STARTED, state)
    sleep("stopAlarmSoundAsync", "night")
    assertTrue(state in setOf(State.STOPPED, State.END))

    assertEquals(true, sleep("playAlarmSoundAsync", "kie_spark", "night", 0.5))
    // Changing the alarm owner stops a preview that belongs to the previous owner.
    sleep("setAlarmOwnerAsync", "day")
    assertTrue(state in setOf(State.STOPPED, State.END))

    // The sound keep, a blank owner and a NaN volume are each answered with false, and none of
    // them creates a player.
    val created = players.size
    assertEquals(false, sleep("playAlarmSoundAsync", "keep", "day", 0.5))
    assertEquals(false, sleep("playAlarmSoundAsync", "bell", " ", 0.5))
    assertEquals(false, sleep("playAlarmSoundAsync", "bell", "day", Double.NaN))
    assertEquals(created, players.size)
  }

  @Test
  fun wakeAlarmRingsInTheForegroundWithFocusAndStops() {
    val service = wakeAlarm()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("nyto-sleep-alarm-playback-v1", notification.channelId)
    assertEquals("Wake up", shadowOf(notification).contentTitle)
    assertEquals(android.app.Notification.CATEGORY_ALARM, notification.category)
    assertTrue(players.last().second.sourceUri.toString().endsWith("/${0x7f12005b}"))
    assertEquals(State.STARTED, state)
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).lastAudioFocusRequest.durationHint)

    // While a wake alarm rings, its player id also works as the first argument of
    // setAlarmSoundVolumeAsync. idle runs the change on the main looper.
    sleep("setAlarmSoundVolumeAsync", "player-1", 0.3)
    idle()
    assertEquals(0.3f, players.last().second.leftVolume)
    // Stopping a different alarm id leaves the ringing alone. Only alarm-1 ends the player and
    // takes the service out of the foreground.
    sleep("stopWakeAlarmAsync", "night", "alarm-2")
    idle()
    assertEquals(State.STARTED, state)
    sleep("stopWakeAlarmAsync", "night", "alarm-1")
    idle()
    assertEquals(State.END, state)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertTrue(shadowOf(service).isForegroundStopped)
  }

  @Test
  fun reconcileAndPlayerIdStopTheRinging() {
    wakeAlarm()
    // Ringing goes on while the ringing alarm id is in the active list, and stops once the list no
    // longer holds it.
    sleep("reconcileWakeAlarmsAsync", "night", listOf("alarm-1"))
    idle()
    assertEquals(State.STARTED, state)
    sleep("reconcileWakeAlarmsAsync", "night", listOf("alarm-2"))
    idle()
    assertEquals(State.END, state)

    wakeAlarm()
    sleep("stopAlarmSoundAsync", "player-1")
    idle()
    assertEquals(State.END, state)
  }

  @Test
  fun wakeAlarmAnswersFalseForAnotherOwnerAndWhenTheServiceNeverAnswers() {
    // A call for another owner settles false at once, and no service is started.
    assertEquals(false, ring(owner = "day").settled().value)
    assertNull(shadowOf(app).nextStartedService)
    val promise = ring()
    // If the service never starts, the call stays open at 4.9 s and settles false at 5 s.
    idle(Duration.ofMillis(4_900))
    assertFalse(promise.isSettled)
    idle(Duration.ofMillis(100))
    assertEquals(false, promise.settled().value)
  }

  @Test
  fun deliveredAlarmRingsUnlessSuppressedAndFallsBackToANotification() {
    assertTrue(NytoAlarmPlaybackService.start(app, delivered()))
    startRecordedService(NytoAlarmPlaybackService::class.java)
    assertTrue(players.last().second.sourceUri.toString().endsWith("/${0x7f12004e}"))
    assertEquals(State.STARTED, state)
    sleep("stopWakeAlarmAsync", "night", "alarm-7")
    idle()

    // Suppression runs until a wall-clock time in milliseconds. One minute ahead covers the next
    // delivery.
    val until = System.currentTimeMillis() + 60_000.0
    sleep("suppressAlarmOccurrenceAsync", "night", "alarm-7", until)
    val created = players.size
    NytoAlarmPlaybackService.start(app, delivered())
    val suppressed = shadowOf(startRecordedService(NytoAlarmPlaybackService::class.java))
    assertTrue(suppressed.isStoppedBySelf)
    // Launched with startForegroundService: it must go foreground before it stops.
    assertEquals(4814, suppressed.lastForegroundNotificationId)
    assertTrue(suppressed.isForegroundStopped)
    // The suppressed delivery created no player.
    assertEquals(created, players.size)
    // A snooze identifier for the same alarm still rings despite the suppression.
    NytoAlarmPlaybackService.start(app, delivered("nyto-sleep-alarm-snooze-7"))
    startRecordedService(NytoAlarmPlaybackService::class.java)
    assertEquals(State.STARTED, state)
    sleep("stopWakeAlarmAsync", "night", "alarm-7")
    idle()

    // An end time of 0 is already past, so this delivery is not suppressed. With the sound
    // silence, the service stops itself and posts the alarm as a plain notification, tagged with
    // its identifier.
    sleep("suppressAlarmOccurrenceAsync", "night", "alarm-7", 0.0)
    NytoAlarmPlaybackService.start(app, delivered(sound = "silence"))
    val service = startRecordedService(NytoAlarmPlaybackService::class.java)
    assertTrue(shadowOf(service).isStoppedBySelf)
    val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.single()
    assertEquals("nyto-sleep-alarm-7", posted.tag)
    assertEquals("Alarm", shadowOf(posted.notification).contentTitle)
  }

  @Test
  fun focusLossPausesGainResumesLossStopsTenMinutesEndAndFadeRises() {
    // With volume 0.4 and a 60 s fade, the volume after 30 s is about 0.7. That fits a straight
    // rise from 0.4 to 1: 0.4 + 0.6 × 30/60 = 0.7.
    val service = wakeAlarm(volume = 0.4, fade = 60.0)
    val focus = shadowOf(audio).lastAudioFocusRequest.audioFocusRequest
    idle(Duration.ofSeconds(30))
    assertEquals(0.7f, players.last().second.leftVolume, 0.02f)
    // A transient loss pauses the player and a regained focus restarts it. A permanent loss ends
    // the player and stops the service.
    focus.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertEquals(State.PAUSED, state)
    focus.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals(State.STARTED, state)
    focus.onAudioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals(State.END, state)
    assertTrue(shadowOf(service).isStoppedBySelf)

    wakeAlarm()
    // With no stop call, a ringing alarm ends by itself within ten minutes.
    idle(Duration.ofMinutes(10))
    assertEquals(State.END, state)
  }

  @Test
  fun controllerIgnoresRepeatedStartsAndOtherPlayers() {
    val calls = mutableListOf<String>()
    // The three callbacks are play, pause and stop, in that order. The controller follows one
    // active player id.
    val controller = NytoAlarmPlaybackController({ calls += "play" }, { calls += "pause" }, { calls += "stop" })
    controller.start("a")
    // None of these adds a call: a repeated start, a focus event for another id, a gain while
    // playing, a loss that allows ducking, or a stop for another id.
    controller.start("a")
    controller.onFocusChange("b", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    controller.onFocusChange("a", AudioManager.AUDIOFOCUS_GAIN)
    controller.onFocusChange("a", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
    controller.stop("b")
    assertEquals(listOf("play"), calls)
    controller.onFocusChange("a", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    // A second transient loss while paused adds no second pause. stop clears activePlayerId.
    controller.onFocusChange("a", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    controller.stop("a")
    assertEquals(listOf("play", "pause", "stop"), calls)
    assertNull(controller.activePlayerId)
  }
}
