/*
 * Runs a foreground service that samples the accelerometer for one sleep session, keyed by an
 * owner string and a start time, and appends epochs to NightEpochStore. onStartCommand checks the
 * session against the store, then starts the notification, sensor thread, wake lock and timeout.
 * onSensorChanged feeds MinuteAccumulator under the shared lock. shutdownLocked tears all of this
 * down once per session. Companion functions let other code stop or query the live instance.
 */
package expo.modules.nytosleep

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.util.concurrent.atomic.AtomicBoolean

internal class SleepMovementService : Service(), SensorEventListener {
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val storage by lazy { NightEpochStore(this) }
    /**
     * Guards owner, startedAt, collector, collecting, sensorThread and wakeLock across the main
     * thread, the sensor thread and companion callers.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var collector = MinuteAccumulator()
    private var owner: String? = null
    private var startedAt = 0L
    private var collecting = false
    private var sensorThread: HandlerThread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nextOwner = intent?.getStringExtra(OWNER); val nextStartedAt = intent?.getLongExtra(STARTED_AT, 0L) ?: 0L
        // Rejects a missing owner, a non-positive start, or a start 16 hours or more in the past.
        // It also rejects a session the store no longer marks as sampling or active.
        if (nextOwner.isNullOrBlank() || nextStartedAt <= 0L || System.currentTimeMillis() - nextStartedAt >= MAX_NIGHT_MS || !storage.isSamplingOwner(nextOwner) || !storage.isActive(nextOwner, nextStartedAt)) {
            rejectObsoleteStart(startId); return START_NOT_STICKY
        }
        synchronized(lock) {
            // The store is checked again under the lock because pause or stopSession may have
            // deactivated the session since the first check.
            if (!storage.isSamplingOwner(nextOwner) || !storage.isActive(nextOwner, nextStartedAt)) {
                rejectObsoleteStart(startId); return START_NOT_STICKY
            }
            // A repeated start for the session already collecting only refreshes the foreground
            // notification and keeps sampling.
            if (owner == nextOwner && startedAt == nextStartedAt && collecting && !stopped.get()) {
                try { showNotification() } catch (_: Exception) {
                    storage.deactivate(nextOwner, nextStartedAt)
                    shutdownLocked()
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                return START_REDELIVER_INTENT
            }
            // This tears down any previous session before `stopped` is reset. Without the reset,
            // the next shutdownLocked would find `stopped` already true and skip cleanup.
            shutdownLocked()
            stopped.set(false)
            owner = nextOwner
            startedAt = nextStartedAt
            collector = MinuteAccumulator()
            storage.begin(nextOwner, nextStartedAt)
            // A failed startForeground leaves the service unable to run, so the session is
            // deactivated and the service stops.
            try { showNotification() } catch (_: Exception) {
                storage.deactivate(nextOwner, nextStartedAt)
                shutdownLocked()
                stopSelf(startId)
                return START_NOT_STICKY
            }
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (sensor == null) {
                storage.deactivate(nextOwner, nextStartedAt)
                stopSelf(startId)
                return START_NOT_STICKY
            }
            val thread = HandlerThread("nyto-sleep-sensor").apply { start() }
            sensorThread = thread
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "NYTO:sleep-movement"
            ).apply { acquire(MAX_NIGHT_MS) }
            // 250,000 microseconds asks for about four samples per second. Events are delivered on
            // the dedicated thread, not the main thread.
            if (!sensorManager.registerListener(this, sensor, 250_000, Handler(thread.looper))) {
                storage.deactivate(nextOwner, nextStartedAt)
                stopSelf(startId)
                return START_NOT_STICKY
            }
            collecting = true
            mainHandler.removeCallbacks(timeout)
            // The delay counts from the session start, not from now. A session started 2 hours ago
            // gets 14 hours. The delay never drops below 1 ms.
            mainHandler.postDelayed(timeout, (nextStartedAt + MAX_NIGHT_MS - System.currentTimeMillis()).coerceAtLeast(1L))
            return START_REDELIVER_INTENT
        }
    }
    private fun showNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.nyto_sleep_movement_channel), NotificationManager.IMPORTANCE_LOW))
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("NYTO")
            .setContentText(getString(R.string.nyto_sleep_movement_notification))
            .setOngoing(true)
            .apply { openApp?.let(this::setContentIntent) }
            .build()
        // The health foreground-service type is passed only on SDK levels that
        // supportsHealthForegroundType accepts.
        if (supportsHealthForegroundType(Build.VERSION.SDK_INT)) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }
    /**
     * For a start that failed validation, a session that is still valid keeps running in the
     * foreground. Otherwise stopSelf(startId) stops the service only if no later start has
     * arrived.
     */
    private fun rejectObsoleteStart(startId: Int) {
        synchronized(lock) {
            val still = owner?.let { collecting && !stopped.get() && storage.isSamplingOwner(it) && storage.isActive(it, startedAt) } == true
            if (!still) { stopSelf(startId); return }
            try { showNotification() } catch (_: Exception) { stopSelf(startId) }
        }
    }
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        synchronized(lock) {
            val activeOwner = owner ?: return
            // The store is re-checked on every event, so deactivating the session elsewhere stops
            // appends at once.
            if (stopped.get() || (!storage.isSamplingOwner(activeOwner) || !storage.isActive(activeOwner, startedAt))) return
            // add returns an epoch only when one is complete. That epoch is appended to the
            // current session's store.
            collector.add(System.currentTimeMillis(), event.values[0], event.values[1], event.values[2])?.let {
                storage.append(activeOwner, startedAt, it)
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Ignores requests for a session other than the current one. stopSelf is called outside the
     * lock.
     */
    private fun stopFor(expectedOwner: String, expectedStart: Long) { synchronized(lock) { if (owner != expectedOwner || startedAt != expectedStart) return; shutdownLocked() }; stopSelf() }
    private fun stopCurrent() { synchronized(lock) { shutdownLocked() }; stopSelf() }
    /**
     * The caller must hold the lock. compareAndSet makes repeated calls do nothing. The partial
     * epoch is flushed to the store. The finally block still frees the thread, wake lock and
     * timeout if the append throws.
     */
    private fun shutdownLocked() {
        if (!stopped.compareAndSet(false, true)) return; collecting = false; sensorManager.unregisterListener(this)
        try { val id = owner; val epoch = collector.flush(); if (id != null && epoch != null) storage.append(id, startedAt, epoch) } finally {
            sensorThread?.quitSafely(); sensorThread = null
            wakeLock?.takeIf { it.isHeld }?.release(); wakeLock = null
            mainHandler.removeCallbacks(timeout)
        }
    }
    /**
     * running is cleared only if it still points to this instance, so a newer instance is not
     * lost.
     */
    override fun onDestroy() { synchronized(lock) { shutdownLocked() }; if (running === this) running = null; super.onDestroy() }

    companion object {
        private const val NOTIFICATION_ID = 4812
        private const val CHANNEL = "nyto-sleep-movement"
        /**
         * 16 hours, which is 57,600,000 ms, caps a session's length, its wake lock and its
         * timeout.
         */
        private const val MAX_NIGHT_MS = 16L * 60L * 60L * 1000L
        const val OWNER = "owner"
        const val STARTED_AT = "startedAt"
        /**
         * Volatile, so companion calls on other threads see the instance that onCreate stored.
         */
        @Volatile private var running: SleepMovementService? = null
        /**
         * Deactivates every session in the store, then stops the live instance and the service.
         */
        fun pause(context: Context) { NightEpochStore(context).deactivateAll(); running?.stopCurrent(); context.stopService(Intent(context, SleepMovementService::class.java)) }
        internal fun stopSession(context: Context, owner: String, startedAt: Long): List<SleepEpoch> {
            // wasActive is read before deactivating. It decides whether to stop the service when
            // no instance is recorded. The session's stored epochs are returned either way.
            val store = NightEpochStore(context); val wasActive = store.isActive(owner, startedAt); store.deactivate(owner, startedAt)
            running?.stopFor(owner, startedAt) ?: if (wasActive) context.stopService(Intent(context, SleepMovementService::class.java)) else Unit
            return store.read(owner, startedAt)
        }
        /** Whether the running service is collecting for this owner and session start. */
        internal fun isCollecting(owner: String, startedAt: Long): Boolean {
            // The volatile field is read once, so the null check and the lock use the same
            // instance.
            val service = running
            return service != null && synchronized(service.lock) { service.owner == owner && service.startedAt == startedAt && service.collecting && !service.stopped.get() }
        }
    }
    private val stopped = AtomicBoolean(false)
    /**
     * When the time limit passes, the session is deactivated in the store and the service stops.
     * onDestroy then runs the shutdown.
     */
    private val timeout = Runnable { synchronized(lock) { owner?.let { storage.deactivate(it, startedAt) } }; stopSelf() }
}
