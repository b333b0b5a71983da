/*
 * Process-wide singleton that runs every recording command on one background thread under one
 * lock. Each command captures the current epoch token or bumps it by changing the selected owner,
 * so cancellable work queued earlier sees its guard fail and ends as cancelled. The selected owner
 * is kept in shared preferences, and the periodic WorkManager harvest is enqueued on start and
 * cancelled on stop. harvest runs on its caller's thread but takes the same lock.
 */
package expo.modules.nytosteps

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import expo.modules.kotlin.Promise
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class RecordingCoordinator private constructor(context: Context) {
  private val app = context.applicationContext
  private val store = RecordingDatabase(app)
  private val engine = RecordingEngine(store, GoogleRecordingBackend(app))
  private val executor = Executors.newSingleThreadExecutor()
  private val operationLock = ReentrantLock()
  private val commands = app.getSharedPreferences("nyto-step-command", Context.MODE_PRIVATE)
  /**
   * commit is synchronous and checked, so a failed write throws inside select, on the caller's
   * thread, before the gate changes.
   */
  private val gate = RecordingCommandGate(
    commands.getString("owner", null),
    commands.getLong("changedAt", 0L),
    { owner, changedAt ->
      check(commands.edit().putString("owner", owner).putLong("changedAt", changedAt).commit()) {
        "command-write-failed"
      }
    },
  )

  private fun current(token: Long) = gate.current(token)
  private fun token() = gate.capture()

  /**
   * The action receives the guard so the engine can check it between steps; with cancellable false
   * the guard is always true and the work runs even if superseded.
   */
  private fun submit(promise: Promise, token: Long, cancellable: Boolean = true, action: (() -> Boolean) -> Any?) {
    executor.execute {
      try {
        val value = operationLock.withLock {
          // A later command bumps the epoch, which cancels cancellable work still queued or running.
          val guard: () -> Boolean = { !cancellable || current(token) }
          // Checked before and after the action, so work queued behind a newer command never
          // starts and a result finished after one is discarded as cancelled.
          RecordingEngine.checkCurrent(guard)
          val result = action(guard)
          RecordingEngine.checkCurrent(guard)
          result
        }
        promise.resolve(value)
      } catch (error: Exception) {
        // RecordingCancelled maps to ERR_RECORDING_CANCELLED; every other Exception, parse errors
        // included, maps to ERR_RECORDING_UNAVAILABLE with no cause attached.
        promise.reject(
          if (error is RecordingCancelled) "ERR_RECORDING_CANCELLED" else "ERR_RECORDING_UNAVAILABLE",
          if (error is RecordingCancelled) "Recording operation superseded" else "Local step recording unavailable",
          null,
        )
      }
    }
  }

  /**
   * If another owner is selected but the stored session still belongs to this owner, that session
   * is stopped before status is reported.
   */
  fun status(owner: String, promise: Promise) = submit(promise, token()) { guard ->
    if (gate.owner() != owner) {
      val session = store.session()
      if (session?.owner == owner) engine.stop(owner, guard, gate.changedAt())
    }
    engine.status(owner)
  }

  /**
   * The last argument tells the engine whether this owner is currently selected.
   */
  fun read(owner: String, from: String, to: String, zone: String, promise: Promise) =
    submit(promise, token()) { guard ->
      engine.read(owner, from, to, zone, guard, gate.owner() == owner)
    }

  /**
   * Yields null without touching the engine when the owner isn't selected; instants are parsed
   * inside the task, so a malformed string rejects the promise.
   */
  fun readWindow(owner: String, startIso: String, endIso: String, zone: String, promise: Promise) =
    submit(promise, token()) { guard ->
      if (gate.owner() != owner) null else engine.readWindow(
        owner,
        Instant.parse(startIso).toEpochMilli(),
        Instant.parse(endIso).toEpochMilli(),
        zone,
        guard,
      )
    }

  /**
   * select runs before queuing, so the new epoch cancels earlier work at once, and a persist
   * failure throws here instead of rejecting.
   */
  fun start(owner: String, zone: String, promise: Promise) = submit(promise, gate.select(owner)) { guard ->
    engine.start(owner, zone, guard)
    // Rechecked so a start superseded partway doesn't enqueue the periodic harvest.
    RecordingEngine.checkCurrent(guard)
    // UPDATE keeps one named 15-minute harvest, updating an existing one instead of adding
    // another.
    WorkManager.getInstance(app).enqueueUniquePeriodicWork(
      "nyto-local-step-harvest",
      ExistingPeriodicWorkPolicy.UPDATE,
      PeriodicWorkRequestBuilder<RecordingHarvestWorker>(15, TimeUnit.MINUTES).build(),
    )
    engine.status(owner)
  }

  fun stop(owner: String?, promise: Promise) {
    // A null owner stops whichever owner is selected; a different, unselected owner resolves null
    // and does nothing else.
    val token = gate.stop(owner)
    if (token == null) {
      promise.resolve(null)
      return
    }
    // The harvest is cancelled right away, before the engine stop is queued.
    WorkManager.getInstance(app).cancelUniqueWork("nyto-local-step-harvest")
    submit(promise, token) { guard -> engine.stop(owner, guard, gate.changedAt()); null }
  }

  fun forget(owner: String, promise: Promise) {
    // When the owner isn't selected the epoch stays unchanged and the current token is captured,
    // so unrelated queued work isn't cancelled.
    val token = gate.stop(owner) ?: token()
    val session = store.session()
    // The harvest is cancelled only if the stored session belongs to this owner; the session is
    // read outside the lock.
    if (session?.owner == owner) WorkManager.getInstance(app).cancelUniqueWork("nyto-local-step-harvest")
    // Not cancellable, so once queued a later command cannot interrupt the forget.
    submit(promise, token, false) { guard -> engine.forget(owner, guard); null }
  }

  /**
   * Returns false only when harvesting the selected session fails with a non-cancellation error;
   * every other path returns true.
   */
  fun harvest(): Boolean {
    val token = token()
    return operationLock.withLock {
      // The token is taken before locking, so a command that bumped the epoch while this waited
      // makes the harvest do nothing.
      if (!current(token)) return true
      val session = store.session() ?: return true
      // A stored session whose owner is no longer selected is stopped rather than harvested.
      if (gate.owner() != session.owner) {
        try {
          engine.stop(session.owner, { current(token) }, gate.changedAt())
        } catch (error: Exception) {
          // Stopping a deselected session is best effort.
        }
      } else {
        try {
          engine.harvestCurrent { current(token) }
        } catch (cancelled: RecordingCancelled) {
          // A superseded harvest is not a failure.
        } catch (error: Exception) {
          return false
        }
      }
      true
    }
  }

  companion object {
    @Volatile private var instance: RecordingCoordinator? = null
    /**
     * Double-checked locking on a volatile field; only the first context given is used, reduced to
     * its application context.
     */
    fun get(context: Context) = instance ?: synchronized(this) {
      instance ?: RecordingCoordinator(context).also { instance = it }
    }
  }
}
