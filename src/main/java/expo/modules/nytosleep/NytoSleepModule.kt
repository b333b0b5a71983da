/*
 * Exposes sleep tracking and alarm controls to JavaScript as an Expo module named NytoSleep, with
 * each async function handing off to Android system services, shared preferences, a night-epoch
 * store, a movement foreground service or an alarm playback service. A session is identified by an
 * owner string plus a whole-number start epoch. startAsync and startGuardedAsync activate it in
 * the store before launching the movement service, and undo that activation if the launch throws.
 * A single looping in-process ringtone plays alarm sound previews under one lock and is tied to
 * the owner that started it. The alarm owner kept in the nyto.sleep.alarms.v1 preferences gates
 * suppression writes, and changing it stops that preview.
 */
package expo.modules.nytosleep

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.notifications.service.NytoAlarmPlaybackService

class NytoSleepModule : Module() {
  /**
   * Holds only the preview started by playAlarmSoundAsync, or null when nothing is playing.
   */
  private var alarmPlayer: Ringtone? = null
  /**
   * The owner the preview was started for, so that volume and stop calls from another owner leave
   * it playing.
   */
  private var alarmPlayerId: String? = null
  /**
   * Every read and write of alarmPlayer and alarmPlayerId happens inside synchronized on this
   * object, so a play, volume change and stop arriving together see a matching player and id.
   */
  private val alarmPlaybackLock = Any()

  /**
   * Stops and drops the preview whoever owns it; callers that must respect ownership compare
   * alarmPlayerId first. JVM monitors are reentrant, so calling this while the lock is already
   * held is allowed.
   */
  private fun stopAlarmPlayer() {
    synchronized(alarmPlaybackLock) {
      alarmPlayer?.stop()
      alarmPlayer = null
      alarmPlayerId = null
    }
  }

  /**
   * Returns the application context of the current React context; requireNotNull throws
   * IllegalArgumentException when there is no React context.
   */
  internal fun context(): Context {
    return requireNotNull(appContext.reactContext).applicationContext
  }

  /**
   * Tracking needs an accelerometer. On Android 10 (API 29, Q) and later the ACTIVITY_RECOGNITION
   * runtime permission must also be granted, while older versions skip that check.
   */
  private fun available(context: Context): Boolean {
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
      return false
    }
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACTIVITY_RECOGNITION
      ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Maps power state to the strings sent to JavaScript: granted when the app is exempt from
   * battery optimization, ask otherwise, unavailable when no PowerManager is returned.
   */
  private fun batteryOptimizationStatus(context: Context): String {
    val manager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
      ?: return "unavailable";
    return if (manager.isIgnoringBatteryOptimizations(context.packageName)) {
      "granted"
    } else {
      "ask"
    }
  }

  override fun definition() = ModuleDefinition {
    Name("NytoSleep")

    AsyncFunction("availableAsync") {
      available(context())
    }

    AsyncFunction("samplingGenerationAsync") {
      // Returned as a Double to match JavaScript numbers.
      NightEpochStore(context()).samplingGeneration().toDouble()
    }

    AsyncFunction("isCollectingAsync") { owner: String, startedAt: Double ->
      IsCollectingAsyncBody(arrayOf(owner, startedAt))
    }

    AsyncFunction("isSessionActiveAsync") { owner: String, startedAt: Double ->
      startedAt.isFinite() &&
        NightEpochStore(context()).isActive(owner, startedAt.toLong())
    }

    AsyncFunction("exactAlarmStatusAsync") {
      val manager = context().getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        ?: return@AsyncFunction "unavailable"
      // canScheduleExactAlarms exists only from Android 12 (API 31, S); earlier versions report
      // granted without asking.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
        "ask"
      } else {
        "granted"
      }
    }

    AsyncFunction("openExactAlarmSettingsAsync") {
      val context = context()
      // Below Android 12 nothing is opened and the call returns normally.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
          context.startActivity(
            Intent(
              Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
              Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        } catch (_: Exception) {
          // If the exact-alarm request screen cannot be launched, the app details page opens
          // instead; an exception from this second launch reaches the caller.
          context.startActivity(
            Intent(
              Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          )
        }
      }
    }

    AsyncFunction("setAlarmOwnerAsync") { owner: String? ->
      val context = context()
      val sessionStore = NightEpochStore(context)
      // When bindSamplingOwner returns true, the movement service is paused before the alarm owner
      // is recorded.
      if (sessionStore.bindSamplingOwner(owner)) {
        SleepMovementService.pause(context)
      }
      // A null owner passed to putString removes the key, so getAlarmOwnerAsync then returns null.
      val preferences = context.getSharedPreferences("nyto.sleep.alarms.v1", Context.MODE_PRIVATE)
      val previousOwner = preferences.getString("owner", null)
      if (previousOwner != owner) {
        // A new owner stops the in-process preview player.
        stopAlarmPlayer()
      }
      // apply updates the in-memory preferences at once and writes to disk later, so a following
      // getAlarmOwnerAsync already sees the new owner.
      preferences.edit().putString("owner", owner).apply()
      NytoAlarmPlaybackService.ownerChanged(owner)
    }

    AsyncFunction("getAlarmOwnerAsync") {
      context().getSharedPreferences("nyto.sleep.alarms.v1", Context.MODE_PRIVATE)
        .getString("owner", null)
    }

    AsyncFunction("alarmVolumeAsync") {
      val manager = context().getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Both values are raw steps of the alarm stream, not fractions; volume divided by maxVolume
      // gives a 0..1 figure comparable to the volume taken by the play functions.
      mapOf(
        "volume" to manager.getStreamVolume(AudioManager.STREAM_ALARM),
        "maxVolume" to manager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
      )
    }

    AsyncFunction("playAlarmSoundAsync") { soundId: String, owner: String, volume: Double ->
      val context = context()
      // Only these ids map to raw resources named nyto_alarm_<id>; any other id gives resource id
      // 0 and the call returns false.
      val availableSounds = setOf(
        "dawn",
        "drops",
        "bell",
        "piano",
        "pulse",
        "radar",
        "reveille",
        "beacon",
        "chimes",
        "daybreak",
        "kie_sunrise",
        "kie_spark",
        "kie_holistic_bowls",
        "kie_holistic_flute",
        "kie_holistic_piano",
        "kie_cinematic_dawn",
      )
      // Retired sound ids fall back to "pulse".
      val normalizedSoundId = when (soundId) {
        "waves", "orbit" -> "pulse"
        else -> soundId
      }
      // getIdentifier returns 0 when no raw resource has that name, e.g. waves becomes pulse and
      // looks up nyto_alarm_pulse.
      val resourceId = if (availableSounds.contains(normalizedSoundId)) {
        context.resources.getIdentifier(
          "nyto_alarm_$normalizedSoundId",
          "raw",
          context.packageName
        )
      } else {
        0
      }
      // Bad input returns false rather than throwing: an unknown sound, a blank owner, or a NaN or
      // infinite volume.
      if (resourceId == 0 || owner.isBlank() || !volume.isFinite()) {
        false
      } else {
        synchronized(alarmPlaybackLock) {
          // Any existing preview is stopped first, even another owner's, so this module plays at
          // most one ringtone.
          alarmPlayer?.stop()
          alarmPlayer = null
          alarmPlayerId = null
          try {
            val ringtone = RingtoneManager.getRingtone(
              context,
              Uri.parse("android.resource://${context.packageName}/$resourceId")
            )
            // getRingtone can return null when the URI cannot be resolved; then false is returned
            // and no player is kept.
            if (ringtone == null) {
              false
            } else {
              ringtone.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
              ringtone.isLooping = true
              // Volume is clamped to 0..1, e.g. 1.4 plays at 1.0 and -0.2 at 0.0.
              ringtone.volume = volume.coerceIn(0.0, 1.0).toFloat()
              ringtone.play()
              // Player and owner are recorded only after play returns, so an exception leaves both
              // null.
              alarmPlayer = ringtone
              alarmPlayerId = owner
              true
            }
          } catch (_: Exception) {
            // Any exception while building or starting the ringtone is reported as false.
            false
          }
        }
      }
    }

    AsyncFunction("setAlarmSoundVolumeAsync") { owner: String, volume: Double ->
      // The playback service gets the volume first, then the in-process player.
      NytoAlarmPlaybackService.setVolume(owner, volume)
      synchronized(alarmPlaybackLock) {
        // Only the owner that started the preview changes its volume. A NaN or infinite value is
        // ignored here, though the playback service still receives it.
        if (alarmPlayerId == owner && volume.isFinite()) {
          alarmPlayer?.volume = volume.coerceIn(0.0, 1.0).toFloat()
        }
      }
    }

    AsyncFunction("stopAlarmSoundAsync") { owner: String ->
      NytoAlarmPlaybackService.stopPlayer(owner)
      synchronized(alarmPlaybackLock) {
        // A stop from another owner leaves the preview playing, while the playback service above
        // was asked to stop in either case.
        if (alarmPlayerId == owner) {
          stopAlarmPlayer()
        }
      }
    }

    // Declared with Coroutine, so the body runs as a suspending function; the eight arguments are
    // packed in declaration order into one array for playAlarm.
    AsyncFunction("playWakeAlarmAsync") Coroutine { soundId: String, playerId: String, volume: Double, owner: String, alarmId: String, title: String, text: String, fadeSeconds: Double ->
      playAlarm(this, arrayOf(
        soundId,
        playerId,
        volume,
        owner,
        alarmId,
        title,
        text,
        fadeSeconds,
      ))
    }

    AsyncFunction("stopWakeAlarmAsync") { owner: String, occurrenceId: String ->
      NytoAlarmPlaybackService.stopFor(context(), owner, occurrenceId)
    }

    AsyncFunction("reconcileWakeAlarmsAsync") { owner: String, activeIds: List<String> ->
      NytoAlarmPlaybackService.reconcile(context(), owner, activeIds)
    }

    AsyncFunction("suppressAlarmOccurrenceAsync") { owner: String, occurrenceId: String, generation: Double ->
      val preferences = context().getSharedPreferences("nyto.sleep.alarms.v1", Context.MODE_PRIVATE)
      // Suppression is stored only for the current alarm owner and a finite, non-negative
      // generation. The generation is truncated, e.g. 3.7 stores 3, under the key
      // suppress:<owner>:<occurrenceId>, overwriting any earlier value for that pair.
      if (preferences.getString("owner", null) == owner && generation.isFinite() && generation >= 0) {
        preferences.edit().putLong("suppress:$owner:$occurrenceId", generation.toLong()).apply()
      }
    }

    AsyncFunction("batteryOptimizationStatusAsync") {
      batteryOptimizationStatus(context())
    }

    AsyncFunction("openBatteryOptimizationSettingsAsync") {
      val context = context()
      // Falls back to the app details page if the battery optimization list cannot be opened; a
      // failure there reaches the caller.
      try {
        context.startActivity(
          Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (_: Exception) {
        context.startActivity(
          Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }

    AsyncFunction("startAsync") { owner: String, startedAt: Double ->
      val context = context()
      // Checks run before the store is touched: no sensor or permission, a blank owner, or a zero,
      // negative, NaN or infinite start returns false.
      if (!available(context) || owner.isBlank() || !startedAt.isFinite() ||
        startedAt <= 0.0
      ) {
        false
      } else {
        val startEpoch = startedAt.toLong()
        val sessionStore = NightEpochStore(context)
        // When the store refuses activation, no service is started.
        if (!sessionStore.activate(owner, startEpoch)) {
          false
        } else {
          try {
            // Owner and truncated start travel as intent extras, and the start is put as a Long.
            ContextCompat.startForegroundService(
              context,
              Intent(context, SleepMovementService::class.java).apply {
                putExtra("owner", owner)
                putExtra("startedAt", startEpoch)
              }
            )
            true
          } catch (error: Exception) {
            // The activation is undone before rethrowing, so the store does not keep a session
            // whose service never started. The caller sees the exception here, while
            // startGuardedAsync returns false instead.
            sessionStore.deactivate(owner, startEpoch)
            throw error
          }
        }
      }
    }

    // Like startAsync, but the session is activated against a guard generation.
    AsyncFunction("startGuardedAsync") { owner: String, startedAt: Double, guardGeneration: Double ->
      val context = context()
      // For NaN, toLong gives 0, but the isFinite check below rejects that case before startEpoch
      // is used.
      val startEpoch = startedAt.toLong()
      val sessionStore = NightEpochStore(context)
      // The checks short-circuit in order, so activate runs only after both numbers are finite,
      // the start is positive and tracking is available; the guard generation is truncated to a
      // Long.
      if (!startedAt.isFinite() || startedAt <= 0.0 || !guardGeneration.isFinite() ||
        !available(context) ||
        !sessionStore.activate(owner, startEpoch, guardGeneration.toLong())
      ) {
        false
      } else {
        try {
          ContextCompat.startForegroundService(
            context,
            Intent(context, SleepMovementService::class.java).apply {
              putExtra("owner", owner)
              putExtra("startedAt", startEpoch)
            }
          )
          true
        } catch (_: Exception) {
          // The service did not start, so the session is rolled back.
          sessionStore.deactivate(owner, startEpoch)
          false
        }
      }
    }

    AsyncFunction("resumeAsync") { owner: String, startedAt: Double ->
      val context = context()
      val startEpoch = startedAt.toLong()
      val sessionStore = NightEpochStore(context)
      // Resume activates nothing. The owner must already hold sampling ownership and the session
      // must already be active, so a failed launch has nothing to roll back.
      if (!startedAt.isFinite() ||
        !available(context) ||
        !sessionStore.isSamplingOwner(owner) ||
        !sessionStore.isActive(owner, startEpoch)
      ) {
        false
      } else {
        try {
          ContextCompat.startForegroundService(
            context,
            Intent(context, SleepMovementService::class.java).apply {
              putExtra("owner", owner)
              putExtra("startedAt", startEpoch)
            }
          )
          true
        } catch (_: Exception) {
          false
        }
      }
    }

    // The start is truncated the same way as in startAsync so it matches the Long stored there,
    // and each returned item is converted with asMap for the bridge.
    AsyncFunction("readAsync") { owner: String, startedAt: Double ->
      NightEpochStore(context()).read(owner, startedAt.toLong()).map { it.asMap() }
    }

    // Stopping goes through the movement service, and its returned items are converted the same
    // way as in readAsync.
    AsyncFunction("stopAsync") { owner: String, startedAt: Double ->
      SleepMovementService.stopSession(context(), owner, startedAt.toLong()).map { it.asMap() }
    }

    // Pause only revokes sampling ownership and stops the service; nothing is cleared.
    AsyncFunction("pauseAsync") {
      val context = context()
      // Ownership is revoked before the service is paused.
      NightEpochStore(context).revokeSamplingOwner()
      SleepMovementService.pause(context)
    }

    // The generation is truncated toward zero, e.g. 2.9 clears against 2, and NaN becomes 0.
    AsyncFunction("clearAsync") { owner: String, generation: Double ->
      NightEpochStore(context()).clear(owner, generation.toLong())
    }

    AsyncFunction("forgetOwnerAsync") { owner: String ->
      val context = context()
      // Unlike pauseAsync, the service is paused first and only then is the owner's stored data
      // cleared.
      SleepMovementService.pause(context)
      NightEpochStore(context).clearOwner(owner)
    }
  }
}
