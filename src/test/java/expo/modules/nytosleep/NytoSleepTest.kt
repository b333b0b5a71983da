/*
 * Drives the NytoSleep module through a freshly started React host, calling its functions by name
 * with JavaScript-style arguments. Robolectric shadows supply the accelerometer, the permission
 * grant, and the alarm, power, audio and activity services. A sampling session is keyed by an
 * owner string and a start time in milliseconds passed as a Double. Every start here sets the
 * alarm owner first, then starts the recorded SleepMovementService so it can take the
 * accelerometer events that shake sends. The last three tests check MinuteAccumulator,
 * MotionPeakDetector and NightEpochStore directly, without the host.
 */
package expo.modules.nytosleep

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.ReactHost
import com.taldavio.app.app
import com.taldavio.app.js
import com.taldavio.app.startApp
import com.taldavio.app.startRecordedService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class NytoSleepTest {
  private lateinit var host: ReactHost
  /**
   * The sensor manager reports this sensor only after device() adds it; the availability test
   * relies on it being absent at first.
   */
  private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
  private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
  /**
   * A session start one second before the test instance is made. Calls that name this session must
   * repeat the same value, as the resume and clear checks show.
   */
  private val start = System.currentTimeMillis().toDouble() - 1_000.0

  @Before
  fun startTheApp() {
    host = startApp()
  }

  /**
   * Calls a NytoSleep function as JavaScript would and yields what its promise settles with.
   */
  private fun sleep(function: String, vararg args: Any?) = host.js("NytoSleep", function, *args)

  /**
   * Both parts are needed: availableAsync answers true only with the accelerometer and the
   * activity-recognition grant.
   */
  private fun device() {
    sensors.addSensor(accelerometer)
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
  }

  /** Samples of one minute: waits when the clock is about to cross into the next. */
  private fun shake(samples: Int) {
    // Milliseconds into the current wall-clock minute. If fewer than five seconds remain, sleeping
    // 60_100 − intoMinute lands 100 ms into the next minute; for example, at 58_000 it sleeps
    // 2_100 ms. The samples then share one minute and so one epoch.
    val intoMinute = System.currentTimeMillis() % 60_000L
    if (intoMinute > 55_000L) Thread.sleep(60_100L - intoMinute)
    repeat(samples) {
      sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 6f, 9.8f)).build()
      )
    }
  }

  /**
   * The alarm owner is set before startAsync, and the returned service is the one that the start
   * asked Android to run.
   */
  private fun startSampling(owner: String = "night"): SleepMovementService {
    device()
    sleep("setAlarmOwnerAsync", owner)
    assertEquals(true, sleep("startAsync", owner, start))
    return startRecordedService(SleepMovementService::class.java)
  }

  @Test
  fun availableNeedsAnAccelerometerAndActivityRecognition() {
    assertEquals(false, sleep("availableAsync"))
    sensors.addSensor(accelerometer)
    assertEquals(false, sleep("availableAsync"))
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    assertEquals(true, sleep("availableAsync"))
  }

  @Test
  fun aNewAlarmOwnerBumpsTheGenerationAndEndsTheSession() {
    // No owner is set at first. The first session makes the generation 1, and setting the same
    // owner again changes neither the generation nor the session. A different owner raises the
    // generation to 2 and ends owner a's session and collection.
    assertNull(sleep("getAlarmOwnerAsync"))
    startSampling("a")
    assertEquals(1.0, sleep("samplingGenerationAsync"))
    sleep("setAlarmOwnerAsync", "a")
    assertEquals(1.0, sleep("samplingGenerationAsync"))
    assertEquals(true, sleep("isSessionActiveAsync", "a", start))
    sleep("setAlarmOwnerAsync", "b")
    assertEquals("b", sleep("getAlarmOwnerAsync"))
    assertEquals(2.0, sleep("samplingGenerationAsync"))
    assertEquals(false, sleep("isSessionActiveAsync", "a", start))
    assertEquals(false, sleep("isCollectingAsync", "a", start))
  }

  @Test
  fun exactAlarmAndBatterySettingsFollowTheDevice() {
    // Both statuses read the device on each call: "ask" until exact alarms are allowed or the
    // package is exempt from battery optimisation, then "granted".
    ShadowAlarmManager.setCanScheduleExactAlarms(false)
    assertEquals("ask", sleep("exactAlarmStatusAsync"))
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    assertEquals("granted", sleep("exactAlarmStatusAsync"))
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    assertEquals("ask", sleep("batteryOptimizationStatusAsync"))
    power.setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals("granted", sleep("batteryOptimizationStatusAsync"))

    // Both settings screens open for this package through its package: URI.
    sleep("openExactAlarmSettingsAsync")
    var opened = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.action)
    assertEquals("package:com.taldavio.app", opened.dataString)
    sleep("openBatteryOptimizationSettingsAsync")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

    // A device whose settings app has neither screen: the app-details screen opens instead.
    shadowOf(app).checkActivities(true)
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:com.taldavio.app"))
    shadowOf(app.packageManager).addResolveInfoForIntent(details, ResolveInfo().apply {
      activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "Details" }
    })
    for (function in listOf("openExactAlarmSettingsAsync", "openBatteryOptimizationSettingsAsync")) {
      sleep(function)
      opened = shadowOf(app).nextStartedActivity
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
      assertEquals("package:com.taldavio.app", opened.dataString)
    }
  }

  @Test
  fun alarmVolumeIsTheAlarmStreamsSteps() {
    val audio = app.getSystemService(AudioManager::class.java)
    shadowOf(audio).setStreamMaxVolume(7)
    audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0)
    // The volume is reported as steps of STREAM_ALARM, 5 of a maximum of 7, not as a fraction.
    assertEquals(mapOf("volume" to 5, "maxVolume" to 7), sleep("alarmVolumeAsync"))
  }

  @Test
  fun samplingStoresOneEpochAMinuteAndStopReturnsThem() {
    val service = startSampling()
    // Sampling must run as a foreground service with this text, on the nyto-sleep-movement
    // channel.
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Recording movement while you sleep", shadowOf(notification).contentText)
    val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("nyto-sleep-movement")
    assertEquals("Sleep tracking", channel.name)
    assertEquals(true, sleep("isCollectingAsync", "night", start))
    assertEquals(true, sleep("isSessionActiveAsync", "night", start))
    // Six samples in one minute, above the five that MinuteAccumulator needs for an epoch.
    shake(6)

    // Stopping closes the open minute into the one epoch, whose t is floored to a whole minute.
    // The service stops itself, and the stored epochs stay readable through readAsync.
    val epochs = sleep("stopAsync", "night", start) as List<*>
    val epoch = epochs.single() as Map<*, *>
    assertEquals(6, epoch["samples"])
    assertTrue((epoch["activity"] as Double) > 0.0)
    assertEquals(0L, (epoch["t"] as Long) % 60_000L)
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertEquals(false, sleep("isCollectingAsync", "night", start))
    assertEquals(epochs, sleep("readAsync", "night", start))
  }

  @Test
  fun guardedStartResumePauseClearAndForget() {
    device()
    sleep("setAlarmOwnerAsync", "night")
    // With a third argument of 0.0 the guarded start is refused; with 1.0 it starts.
    assertEquals(false, sleep("startGuardedAsync", "night", start, 0.0))
    assertEquals(true, sleep("startGuardedAsync", "night", start, 1.0))
    startRecordedService(SleepMovementService::class.java)
    shake(5)
    // Resume answers true only for the running session's own start; a start one millisecond later
    // names no session.
    assertEquals(true, sleep("resumeAsync", "night", start))
    assertEquals(false, sleep("resumeAsync", "night", start + 1))

    // After a pause nothing is collected and resume is refused, yet the five-sample epoch is kept.
    // Clearing with a different start leaves it, and only clearing with the session's start
    // empties it.
    sleep("pauseAsync")
    assertEquals(false, sleep("isCollectingAsync", "night", start))
    assertEquals(false, sleep("resumeAsync", "night", start))
    assertEquals(1, (sleep("readAsync", "night", start) as List<*>).size)
    sleep("clearAsync", "night", start + 1)
    assertEquals(1, (sleep("readAsync", "night", start) as List<*>).size)
    sleep("clearAsync", "night", start)
    assertEquals(emptyList<Any>(), sleep("readAsync", "night", start))

    sleep("setAlarmOwnerAsync", "night")
    assertEquals(true, sleep("startAsync", "night", start))
    startRecordedService(SleepMovementService::class.java)
    shake(5)
    // Forgetting the owner deletes its epochs, and a later start for that owner is refused.
    sleep("forgetOwnerAsync", "night")
    assertEquals(emptyList<Any>(), sleep("readAsync", "night", start))
    assertEquals(false, sleep("startAsync", "night", start))
  }

  @Test
  fun harmlessMistakesAnswerFalse() {
    device()
    sleep("setAlarmOwnerAsync", "night")
    // Each mistake answers false instead of rejecting: a blank owner, a zero or infinite start,
    // and a NaN start. No service is started by any of them.
    assertEquals(false, sleep("startAsync", " ", start))
    assertEquals(false, sleep("startAsync", "night", 0.0))
    assertEquals(false, sleep("startAsync", "night", Double.POSITIVE_INFINITY))
    assertEquals(false, sleep("isSessionActiveAsync", "night", Double.NaN))
    assertEquals(false, sleep("isCollectingAsync", "night", Double.NaN))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun minuteAccumulatorFloorsMinutesNeedsFiveSamplesAndDropsLateOnes() {
    val minutes = MinuteAccumulator()
    // Four samples in minute 120_000 (from 125_000 on) give no epoch.
    repeat(4) { assertNull(minutes.add(125_000L + it, 0f, 0f, 9.8f)) }
    // Moving to minute 180_000 closes minute 120_000 with only four samples, so nothing is
    // returned.
    assertNull(minutes.add(185_000L, 0f, 0f, 9.8f))
    repeat(4) { minutes.add(186_000L + it, 0f, 0f, 9.8f) }
    // 170_000 lies in the earlier minute and is dropped as late. Its 30f reading would otherwise
    // raise the activity above the 0.0 checked below.
    assertNull(minutes.add(170_000L, 0f, 0f, 30f))
    // 240_000 closes minute 180_000, which holds five samples: 185_000 plus the four from 186_000.
    // Flush then returns null, because minute 240_000 holds just one sample.
    val epoch = minutes.add(240_000L, 0f, 0f, 9.8f)!!
    assertEquals(180_000L, epoch.t)
    assertEquals(5, epoch.samples)
    assertEquals(0.0, epoch.activity, 0.1)
    assertNull(minutes.flush())
  }

  @Test
  fun motionPeaksReseedOnTheFirstSampleABackwardClockAndLongGaps() {
    val peaks = MotionPeakDetector()
    // The first sample only seeds the detector and scores 0. A changed reading one second later
    // scores above 0.
    assertEquals(0.0, peaks.add(1_000L, 0.0, 0.0, 1.0), 0.0)
    assertTrue(peaks.add(2_000L, 0.0, 1.0, 1.0) > 0.0)
    // 1_500 lies before the previous 2_000, so the clock went backward and the detector reseeds.
    // The 5 s gap to 6_500 also reseeds, even though the reading changed.
    assertEquals(0.0, peaks.add(1_500L, 0.0, 0.0, 1.0), 0.0)
    assertEquals(0.0, peaks.add(6_500L, 1.0, 0.0, 1.0), 0.0)
    // 500 ms after the reseed a change scores again, while a NaN component scores 0.
    assertTrue(peaks.add(7_000L, 0.0, 0.0, 1.0) > 0.0)
    assertEquals(0.0, peaks.add(7_500L, Double.NaN, 0.0, 1.0), 0.0)
  }

  @Test
  fun nightEpochStoreRules() {
    val store = NightEpochStore(app)
    store.bindSamplingOwner("a")
    // The owner is bound to a, but activation also needs a generation: 0 is refused and 1
    // accepted. Another owner is refused.
    assertFalse(store.activate("a", 10L, generation = 0L))
    assertTrue(store.activate("a", 10L, generation = 1L))
    assertFalse(store.activate("b", 10L))

    store.begin("a", 10L)
    store.append("a", 10L, SleepEpoch(60_000L, 5.0, 6, 9.0))
    // A second epoch for the same minute with the same six samples is not taken; the 5.0 stays,
    // and calling begin again with the same start keeps it.
    store.append("a", 10L, SleepEpoch(60_000L, 7.0, 6, 9.0))
    store.begin("a", 10L)
    assertEquals(5.0, store.read("a", 10L).single().activity, 0.0)
    // After this one with seven samples, minute 60_000 reads as 8.0. The append under start 11
    // does not show in session 10.
    store.append("a", 10L, SleepEpoch(60_000L, 8.0, 7, 9.0))
    store.append("a", 11L, SleepEpoch(120_000L, 8.0, 7, 9.0))
    assertEquals(listOf(8.0), store.read("a", 10L).map { it.activity })
    // Clearing another start leaves session 10 alone, but beginning start 11 empties it.
    store.clear("a", 11L)
    assertEquals(1, store.read("a", 10L).size)
    store.begin("a", 11L)
    assertEquals(emptyList<SleepEpoch>(), store.read("a", 10L))
  }
}
