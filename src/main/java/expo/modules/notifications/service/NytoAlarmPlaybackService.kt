/*
 * Runs a foreground service that plays a looping alarm sound for one owner and alarm at a time.
 * Callers use start or play, which check the stored owner and launch the service with a
 * notification and extras. onStartCommand then drops suppressed, disabled or invalid starts,
 * builds a silent foreground notification, takes a wake lock and audio focus, and hands the player
 * to NytoAlarmPlaybackController, whose three callbacks play, pause and stop it. The companion's
 * running reference lets stopFor, reconcile, stopPlayer, setVolume and ownerChanged reach the live
 * instance, and each of them posts its work to the main handler. The result of each play call is
 * delivered at most once per player id through pendingStarts.
 */
package expo.modules.notifications.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import expo.modules.notifications.notifications.enums.NotificationPriority
import expo.modules.notifications.notifications.model.Notification
import expo.modules.notifications.notifications.model.NotificationBehaviorRecord
import expo.modules.notifications.notifications.model.NotificationContent
import expo.modules.notifications.notifications.model.NotificationRequest
import expo.modules.notifications.notifications.presentation.builders.ExpoNotificationBuilder
import expo.modules.notifications.service.delegates.ExpoPresentationDelegate
import expo.modules.notifications.service.delegates.SharedPreferencesNotificationCategoriesStore

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * Holds the state of the current ring: owner and alarm identify it, playerAliases collects the
 * player ids that joined it, and releasePlayback resets all of these together.
 */
class NytoAlarmPlaybackService : Service() {
  private val main = Handler(Looper.getMainLooper())
  private val audio by lazy { getSystemService(AUDIO_SERVICE) as AudioManager }
  private var player: MediaPlayer? = null
  private var focus: AudioFocusRequest? = null
  private var wakeLock: PowerManager.WakeLock? = null
  private var owner: String? = null
  private var alarm: String? = null
  /**
   * A repeat start for the same owner and alarm adds its id here instead of restarting, so
   * stopPlayer and setVolume accept any of these ids.
   */
  private val playerAliases = mutableSetOf<String>()
  /**
   * Set only while onStartCommand tears down a previous ring before starting a new one, so the
   * onStop callback keeps the service and its foreground notification alive.
   */
  private var replacing = false
  /**
   * Posted with MAX_RING_MS, so a ring stops itself after 600,000 ms (ten minutes) if nothing else
   * stops it first.
   */
  private val timeout = Runnable { stopPlayback() }
  private var ramp: Runnable? = null
  /**
   * A RuntimeException from start or pause, such as one thrown in an illegal player state, turns
   * into a full stop rather than leaving the player half-running.
   */
  private val controller = NytoAlarmPlaybackController(
    onPlay = {
      try {
        player?.start()
      } catch (_: RuntimeException) {
        stopPlayback()
      }
    },
    onPause = {
      try {
        if (player?.isPlaying == true) player?.pause()
      } catch (_: RuntimeException) {
        stopPlayback()
      }
    },
    onStop = {
      releasePlayback()
      if (!replacing) { stopForeground(STOP_FOREGROUND_REMOVE); stopSelf() }
    }
  )

  override fun onCreate() {
    super.onCreate()
    // Published for the companion's static calls; onDestroy clears it only if it still points at
    // this instance.
    running = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = intent?.getParcelableExtra<Notification>(EXTRA_NOTIFICATION)
    val body = notification?.notificationRequest?.content?.body
    // Missing extras or body fields become empty strings, which the checks below reject.
    val requestOwner = body?.optString("ownerId", "").orEmpty()
    val requestAlarm = body?.optString("alarmId", "").orEmpty()
    val playerId = intent?.getStringExtra(EXTRA_PLAYER).orEmpty()
    val explicit = intent?.getBooleanExtra(EXTRA_EXPLICIT, false) == true
    val snoozed = notification?.notificationRequest?.identifier?.startsWith("nyto-sleep-alarm-snooze-") == true
    // A missing entry reads as 0, which is earlier than now, so only a stored future deadline
    // suppresses; for example, a deadline one minute ahead blocks a scheduled start but not an
    // explicit one.
    val deadline = preferences(this).getLong("suppress:$requestOwner:$requestAlarm", 0L)
    // A suppressed alarm only rings when it was started explicitly or comes from a snooze.
    if (
      notification == null ||
      !validOwner(this, requestOwner) ||
      requestAlarm.isBlank() ||
      playerId.isBlank() ||
      (!explicit && !snoozed && deadline >= System.currentTimeMillis())
    ) {
      // A ring that is still active keeps the service running; only an idle service goes through
      // the startForeground-then-stop path.
      if (controller.activePlayerId == null) stopWithoutRinging(startId)
      completeStart(playerId, false)
      return START_NOT_STICKY
    }
    // body is non-null here: a null body gives a blank requestAlarm, which already returned above.
    val alarmChannel = body!!.optString("nytoAlarmChannel", "")
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val channel = manager.getNotificationChannel(alarmChannel)
    // Respect a user-disabled or silenced alarm channel.
    if (channel != null && (channel.importance == NotificationManager.IMPORTANCE_NONE || channel.sound == null)) {
      if (controller.activePlayerId == null) stopWithoutRinging(startId)
      completeStart(playerId, false)
      return START_NOT_STICKY
    }
    // The service's own playback channel being turned off also blocks ringing.
    if (
      manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE
    ) {
      if (controller.activePlayerId == null) stopWithoutRinging(startId)
      completeStart(playerId, false)
      return START_NOT_STICKY
    }
    // A repeat start for the ring already playing joins it as an alias and reports success without
    // restarting the sound.
    if (
      owner == requestOwner &&
      alarm == requestAlarm &&
      controller.activePlayerId != null
    ) {
      playerAliases.add(playerId)
      completeStart(playerId, true)
      return START_NOT_STICKY
    }
    // stopPlayback acts only when the controller has an active player id, so releasePlayback
    // follows to free the player, focus, wake lock and ids in every case.
    replacing = true
    stopPlayback()
    releasePlayback()
    replacing = false
    owner = requestOwner
    alarm = requestAlarm
    try {
      createPlaybackChannel(manager, notification.notificationRequest.content.title ?: "NYTO")
      // onStartCommand runs on the main thread, so runBlocking holds it until the builder
      // finishes.
      val runtimeNotification = runBlocking {
        ExpoNotificationBuilder(
          this@NytoAlarmPlaybackService,
          notification,
          SharedPreferencesNotificationCategoriesStore(this@NytoAlarmPlaybackService)
        ).apply {
          setAllowedBehavior(
            NotificationBehaviorRecord(
              false,
              true,
              true,
              false,
              false,
              "high"
            )
          )
        }.build()
      }
      // recoverBuilder keeps the built notification's content while the channel moves to the
      // silent playback channel and the alarm flags are set.
      val foreground = android.app.Notification.Builder.recoverBuilder(this, runtimeNotification)
        .setChannelId(CHANNEL)
        .setOngoing(true)
        .setAutoCancel(false)
        .setCategory(android.app.Notification.CATEGORY_ALARM)
        .setOnlyAlertOnce(true)
        .apply {
          // FOREGROUND_SERVICE_IMMEDIATE exists from Android 12 and shows the notification without
          // the usual deferral.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setForegroundServiceBehavior(android.app.Notification.FOREGROUND_SERVICE_IMMEDIATE)
          }
        }
        .build()
      // The service plays the sound itself, so the notification must not repeat it.
      foreground.flags = foreground.flags and android.app.Notification.FLAG_INSISTENT.inv()
      // The typed startForeground overload needs API 29; older releases use the untyped call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          foreground,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
      } else {
        startForeground(NOTIFICATION_ID, foreground)
      }
      val power = getSystemService(POWER_SERVICE) as PowerManager
      // The lock runs for 605,000 ms, 5 s longer than the ring timeout, and is not reference
      // counted, so the single release in releasePlayback frees it.
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:alarm-playback").apply {
        setReferenceCounted(false)
        acquire(MAX_RING_MS + 5_000L)
      }
      val requestedSound = body.optString("alarmSound", "pulse")
      // waves and orbit are played with the pulse sound.
      val sound = if (requestedSound == "waves" || requestedSound == "orbit") "pulse" else requestedSound
      // Both require calls throw IllegalArgumentException on a bad name or a missing raw resource,
      // which the catch below turns into a stop and a possible fallback notification.
      require(Regex("[a-z][a-z0-9_]{0,39}").matches(sound))
      val rawId = resources.getIdentifier("nyto_alarm_$sound", "raw", packageName)
      require(rawId != 0)
      val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // intent is non-null here because the notification was read from it; the volume is clamped,
      // for example 1.4 becomes 1.0.
      val volume = intent!!.getFloatExtra(EXTRA_VOLUME, 1f).coerceIn(0f, 1f)
      // Looping keeps the sound going until a stop or the timeout; prepare is synchronous, so a
      // bad source throws into the catch.
      player = MediaPlayer().apply {
        setAudioAttributes(attributes)
        setWakeMode(this@NytoAlarmPlaybackService, PowerManager.PARTIAL_WAKE_LOCK)
        setDataSource(this@NytoAlarmPlaybackService, Uri.parse("android.resource://$packageName/$rawId"))
        isLooping = true
        setVolume(volume, volume)
        prepare()
        // Returning true tells MediaPlayer the error was handled.
        setOnErrorListener { _, _, _ ->
          stopPlayback()
          true
        }
      }
      // Focus changes arrive on the main handler and go to the controller tagged with this start's
      // playerId.
      focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener({ change ->
          controller.onFocusChange(playerId, change)
        }, main)
        .setWillPauseWhenDucked(true)
        .build()
      // Without focus nothing rings, so everything acquired above is released before reporting
      // failure.
      if (audio.requestAudioFocus(focus!!) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        releasePlayback()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
        completeStart(playerId, false)
        return START_NOT_STICKY
      }
      playerAliases.add(playerId)
      controller.start(playerId)
      // If the controller did not make this id active, the start is reported as failed.
      if (controller.activePlayerId != playerId) {
        completeStart(playerId, false)
        return START_NOT_STICKY
      }
      completeStart(playerId, true)
      // Fade seconds are clamped to 0–120 and turned into milliseconds, for example 30.0 becomes
      // 30,000.
      val fadeMillis = (
        intent.getDoubleExtra(EXTRA_FADE, 0.0).coerceIn(0.0, 120.0) * 1000
      ).toLong()
      // Ramp the volume up to full over the fade time.
      if (fadeMillis > 0L && volume < 1f) {
        val startedAt = SystemClock.elapsedRealtime()
        // Each run raises gain linearly from the start volume to 1; start volume 0.2 after 15,000
        // of 30,000 ms gives progress 0.5 and gain 0.6. It reschedules every 500 ms until progress
        // reaches 1 and ends early once another player id is active.
        ramp = object : Runnable {
          override fun run() {
            if (controller.activePlayerId != playerId) return
            val progress = ((SystemClock.elapsedRealtime() - startedAt).toFloat() / fadeMillis)
              .coerceIn(0f, 1f)
            val gain = volume + (1f - volume) * progress
            player?.setVolume(gain, gain)
            if (progress < 1f) main.postDelayed(this, 500L)
          }
        }
        main.post(ramp!!)
      }
      main.postDelayed(timeout, MAX_RING_MS)
    } catch (e: Exception) {
      Log.w("NYTO-alarm", "Unable to play the wake-up alarm", e)
      stopPlayback()
      // The service is torn down only if the controller has no active player after the stop.
      if (controller.activePlayerId == null) {
        releasePlayback()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
      }
      completeStart(playerId, false)
      // Fall back to a regular notification when playback fails.
      if (!explicit && validOwner(this, requestOwner)) {
        ExpoPresentationDelegate(this).presentNotification(notification, null)
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Ends a start that rings nothing. The service was launched with startForegroundService, so it
   * must call startForeground before it stops, or Android ends the app.
   */
  private fun stopWithoutRinging(startId: Int) {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // startForeground needs an existing channel, so the playback channel is created if no earlier
    // start made it.
    if (manager.getNotificationChannel(CHANNEL) == null) createPlaybackChannel(manager, "NYTO")
    startForeground(
      NOTIFICATION_ID,
      android.app.Notification.Builder(this, CHANNEL).setSmallIcon(applicationInfo.icon).build()
    )
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf(startId)
  }

  /**
   * The silent playback channel: the service plays the sound itself, and the channel's settings
   * are fixed by whichever call creates it first.
   */
  private fun createPlaybackChannel(manager: NotificationManager, name: String) {
    manager.createNotificationChannel(NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_HIGH).apply {
      setSound(null, null)
      enableVibration(false)
      // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
      lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
    })
  }

  private fun stopPlayback() {
    // Does nothing when the controller has no active player id.
    controller.activePlayerId?.let(controller::stop)
  }

  /**
   * Every step checks for null, so calling it again after a release does nothing more. Clearing
   * owner, alarm and aliases makes the next start with the same ids a fresh ring.
   */
  private fun releasePlayback() {
    main.removeCallbacks(timeout)
    ramp?.let(main::removeCallbacks)
    ramp = null
    player?.let {
      // stop or release can throw in some player states; each is tried separately so release still
      // runs.
      try { it.stop() } catch (_: Exception) {}
      try { it.release() } catch (_: Exception) {}
    }
    player = null
    focus?.let(audio::abandonAudioFocusRequest)
    focus = null
    wakeLock?.takeIf { it.isHeld }?.release()
    wakeLock = null
    owner = null
    alarm = null
    playerAliases.clear()
  }

  override fun onDestroy() {
    if (running === this) running = null
    stopPlayback()
    releasePlayback()
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL = "nyto-sleep-alarm-playback-v1"
    private const val NOTIFICATION_ID = 4814
    private const val EXTRA_NOTIFICATION = "nytoAlarmNotification"
    private const val EXTRA_PLAYER = "nytoAlarmPlayer"
    private const val EXTRA_VOLUME = "nytoAlarmVolume"
    private const val EXTRA_EXPLICIT = "nytoAlarmExplicit"
    private const val EXTRA_FADE = "nytoAlarmFadeSeconds"
    private const val MAX_RING_MS = 600_000L
    /**
     * Volatile because static calls may read it off the main thread; the service state they touch
     * is changed only inside main-handler posts.
     */
    @Volatile private var running: NytoAlarmPlaybackService? = null
    /**
     * One result callback per player id; remove hands it out at most once, so whichever of the
     * service, the launch failure or the 5 s timeout completes first wins and later completions do
     * nothing.
     */
    private val pendingStarts = ConcurrentHashMap<String, (Boolean) -> Unit>()

    private fun preferences(context: Context) =
      context.getSharedPreferences("nyto.sleep.alarms.v1", Context.MODE_PRIVATE)

    /**
     * A blank owner never matches, and no owner matches when none is stored.
     */
    private fun validOwner(context: Context, owner: String) =
      owner.isNotBlank() && preferences(context).getString("owner", null) == owner

    fun start(context: Context, notification: Notification): Boolean {
      // Scheduled starts use the request identifier as player id, full volume and no fade, and are
      // not explicit, so suppression applies to them.
      return launch(context, notification, notification.notificationRequest.identifier, 1f, false)
    }

    fun play(
      context: Context,
      sound: String,
      playerId: String,
      volume: Double,
      owner: String,
      alarm: String,
      title: String,
      text: String,
      fadeSeconds: Double,
      onStarted: (Boolean) -> Unit
    ) {
      // Rejects early so the callback gets false without a service start; non-finite numbers are
      // turned away here before any clamping.
      if (
        !validOwner(context, owner) ||
        alarm.isBlank() ||
        playerId.isBlank() ||
        !volume.isFinite() ||
        !fadeSeconds.isFinite()
      ) {
        onStarted(false)
        return
      }
      // The channel id is built from the sound, for example sound chime gives
      // nyto-sleep-alarm-v3-chime.
      val body = JSONObject()
        .put("nytoAction", "sleep-alarm")
        .put("ownerId", owner)
        .put("alarmId", alarm)
        .put("alarmSound", sound)
        .put("nytoAlarmChannel", "nyto-sleep-alarm-v3-$sound")
      val content = NotificationContent.Builder()
        .setTitle(title)
        .setText(text)
        .setBody(body)
        .setCategoryId("nyto_sleep_alarm_actions")
        .setPriority(NotificationPriority.HIGH)
        .build()
      // A second play for the same player id replaces the waiting callback and tells the earlier
      // one false.
      pendingStarts.put(playerId, onStarted)?.invoke(false)
      // If no result arrives within 5 s the caller gets false; a result that came earlier already
      // removed the entry, so this then does nothing.
      Handler(Looper.getMainLooper()).postDelayed({ completeStart(playerId, false) }, 5_000L)
      if (!launch(
          context,
          Notification(NotificationRequest("nyto-sleep-alarm-live-$alarm", content, null)),
          playerId,
          volume.coerceIn(0.0, 1.0).toFloat(),
          true,
          fadeSeconds.coerceIn(0.0, 120.0)
        )
      ) {
        completeStart(playerId, false)
      }
    }

    private fun completeStart(playerId: String, started: Boolean) {
      pendingStarts.remove(playerId)?.invoke(started)
    }

    private fun launch(
      context: Context,
      notification: Notification,
      playerId: String,
      volume: Float,
      explicit: Boolean,
      fadeSeconds: Double = 0.0
    ): Boolean {
      // Returns false without starting when the body is missing or its owner is not the stored
      // one.
      val body = notification.notificationRequest.content.body ?: return false
      if (!validOwner(context, body.optString("ownerId", ""))) return false
      return try {
        // Any exception from the foreground-service start is logged and reported as false rather
        // than thrown.
        ContextCompat.startForegroundService(
          context,
          Intent(context, NytoAlarmPlaybackService::class.java)
            .putExtra(EXTRA_NOTIFICATION, notification as Parcelable)
            .putExtra(EXTRA_PLAYER, playerId)
            .putExtra(EXTRA_VOLUME, volume)
            .putExtra(EXTRA_EXPLICIT, explicit)
            .putExtra(EXTRA_FADE, fadeSeconds)
        )
        true
      } catch (e: Exception) {
        Log.w("NYTO-alarm", "Unable to start the alarm playback service", e)
        false
      }
    }

    /**
     * Stops only when the running ring belongs to exactly this owner and alarm.
     */
    fun stopFor(context: Context, owner: String, alarm: String) {
      if (!validOwner(context, owner)) return
      val service = running ?: return
      service.main.post {
        if (service.owner == owner && service.alarm == alarm) service.stopPlayback()
      }
    }

    fun reconcile(context: Context, owner: String, enabledAlarmIds: List<String>) {
      if (!validOwner(context, owner)) return
      val enabled = enabledAlarmIds.toSet()
      val service = running ?: return
      service.main.post {
        // The stored owner is read again on the main thread, so an owner change between the call
        // and this post prevents the stop.
        val currentOwner = preferences(service).getString("owner", null)
        val currentAlarm = service.alarm
        // For example, enabled ids a and b stop a ring for c but leave a ring for a, and alarm ids
        // starting with test- are never stopped here.
        if (
          currentAlarm != null &&
          currentOwner == owner &&
          service.owner == owner &&
          !currentAlarm.startsWith("test-") &&
          !enabled.contains(currentAlarm)
        ) {
          service.stopPlayback()
        }
      }
    }

    fun stopPlayer(playerId: String) {
      val service = running ?: return
      service.main.post {
        // Any alias of the current ring stops it, not only the id that started it.
        if (service.playerAliases.contains(playerId)) service.stopPlayback()
      }
    }

    fun setVolume(playerId: String, volume: Double) {
      val service = running ?: return
      service.main.post {
        if (service.playerAliases.contains(playerId) && volume.isFinite()) {
          // For example, 1.7 is clamped to 1.0; a fade ramp that is still running overwrites this
          // on its next step.
          val clamped = volume.coerceIn(0.0, 1.0).toFloat()
          service.player?.setVolume(clamped, clamped)
        }
      }
    }

    fun ownerChanged(owner: String?) {
      val service = running ?: return
      service.main.post {
        val currentOwner = preferences(service).getString("owner", null)
        // Stops the ring when its owner no longer matches the stored one, including when no owner
        // is stored.
        if (service.owner != currentOwner) service.stopPlayback()
      }
    }
  }
}
