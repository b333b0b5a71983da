/*
 * Drives the NytoSteps module through a fresh React host on a device built from Robolectric
 * shadows: a step-detector sensor, a Play services package of a chosen version, and the
 * activity-recognition grant. Each sensor event becomes one step in the local recording client.
 * Before each test the RecordingCoordinator singleton is cleared and WorkManager gets a
 * synchronous executor, so the unique harvest work runs on the test thread. Tests read results
 * through the module, through RecordingDatabase and through the harvest's WorkInfo and the sensor
 * listeners. The last four tests check RecordingEngine's day windows and merging, and
 * RecordingCommandGate, directly.
 */
package expo.modules.nytosteps

import android.Manifest
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactHost
import com.google.android.gms.fitness.FitnessLocal
import com.taldavio.app.app
import com.taldavio.app.js
import com.taldavio.app.settle
import com.taldavio.app.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class NytoStepsTest {
  private lateinit var host: ReactHost
  private val detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
  private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
  /**
   * Today's ISO date in UTC, matching the "UTC" zone that start() and the reads pass.
   */
  private val today get() = LocalDate.now(ZoneOffset.UTC).toString()
  private val harvest get() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("nyto-local-step-harvest").get()

  /** A new process: Android's start-up initialises WorkManager before the app starts. */
  @Before
  fun startTheApp() {
    // Sets the static instance field to null by reflection, so startApp builds a new coordinator
    // rather than reusing one from an earlier test.
    RecordingCoordinator::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    host = startApp()
  }

  /**
   * The default version passes the Play services check, while 241_000_000 is reported as
   * unavailable; null installs no package at all.
   */
  private fun device(playServices: Long? = 241_500_000L, granted: Boolean = true) {
    sensors.addSensor(detector)
    playServices?.let { version ->
      shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = "com.google.android.gms"
        longVersionCode = version
      })
    }
    if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
  }

  private fun steps(function: String, vararg args: Any?) = host.js("NytoSteps", function, *args)

  private fun status(owner: String = "me") = steps("getStatusAsync", owner) as Map<*, *>

  private fun walk(count: Int) {
    repeat(count) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(detector, floatArrayOf(1f)).build()) }
    // Moves the clock past the millisecond of the last recorded step, so an Instant taken
    // afterwards covers every step.
    Thread.sleep(2)
  }

  /**
   * Opens the database only for the read, and use closes it again even when the read throws.
   */
  private fun <T> db(read: RecordingDatabase.() -> T) = RecordingDatabase(app).use { it.read() }

  private fun start(owner: String = "me") = steps("startAsync", owner, "UTC") as Map<*, *>

  @Test
  fun statusFollowsPlayServicesPermissionAndOwner() {
    // Availability is checked in order: Play services, then the permission, then whether a session
    // runs. Only the session's owner sees "available"; any other owner gets "owner-mismatch".
    assertEquals("play-services-unavailable", status()["availability"])
    device(playServices = 241_000_000L, granted = false)
    assertEquals("play-services-unavailable", status()["availability"])
    device(granted = false)
    assertEquals("permission-required", status()["availability"])
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
    assertEquals("disabled", status()["availability"])
    start()
    assertEquals(mapOf("availability" to "available", "subscriptionActive" to true, "timeZone" to "UTC"),
      status().filterKeys { it in setOf("availability", "subscriptionActive", "timeZone") })
    assertEquals("owner-mismatch", status("other")["availability"])
  }

  @Test
  fun startSubscribesStoresTheSessionAndSchedulesTheHarvest() {
    device()
    assertEquals("available", start()["availability"])
    assertEquals("me", db { session() }?.owner)
    assertEquals(WorkInfo.State.ENQUEUED, harvest.single().state)
    // The subscription registers exactly one listener, the local recording client, on the step
    // detector.
    assertEquals(1, sensors.listeners.size)
  }

  @Test
  fun readsGiveTheDaysAndWindowsStepsOfTheSession() {
    device()
    // Without a session there is nothing to read, so the window answers null.
    assertNull(steps("readStepsWindowAsync", "me", "2020-01-01T00:00:00Z", "2020-01-01T01:00:00Z", "UTC"))
    start()
    val from = Instant.now()
    walk(7)
    val to = Instant.now()
    val day = (steps("readDaysAsync", "me", today, today, "UTC") as List<*>).single() as Map<*, *>
    // Today counts its seven steps but is not complete, because the day has not ended.
    assertEquals(listOf(today, 7L, false), listOf(day["date"], day["count"], day["complete"]))
    assertEquals(7L, steps("readStepsWindowAsync", "me", from.toString(), to.toString(), "UTC"))
    // Another owner, or a window that ends in the future, answers null rather than a count.
    assertNull(steps("readStepsWindowAsync", "other", from.toString(), to.toString(), "UTC"))
    assertNull(steps("readStepsWindowAsync", "me", from.toString(), to.plusSeconds(60).toString(), "UTC"))
    // A range of over a year and an unparsable date both reject with ERR_RECORDING_UNAVAILABLE.
    val error = host.settle("NytoSteps", "readDaysAsync", "me", "2024-01-01", "2025-01-02", "UTC")
    assertEquals("ERR_RECORDING_UNAVAILABLE", error.code)
    assertEquals("ERR_RECORDING_UNAVAILABLE", host.settle("NytoSteps", "readDaysAsync", "me", "today", today, "UTC").code)
  }

  @Test
  fun stopHarvestsClearsUnsubscribesAndCancelsOnlyForItsOwner() {
    device()
    start()
    walk(3)
    // A stop from another owner answers null and leaves the session running.
    assertNull(steps("stopAsync", "other"))
    assertEquals("available", status()["availability"])
    assertNull(steps("stopAsync", "me"))
    assertEquals("disabled", status()["availability"])
    assertEquals(WorkInfo.State.CANCELLED, harvest.single().state)
    assertTrue(sensors.listeners.isEmpty())
    // Stopping harvests before it unsubscribes, so the three steps are saved for today.
    assertEquals(3L, db { days("me", today, today, "UTC") }.single().count)
  }

  @Test
  fun forgetRemovesTheOwnersDaysAndSession() {
    device()
    start("other")
    walk(2)
    steps("stopAsync", "other")
    start()
    walk(2)
    steps("readDaysAsync", "me", today, today, "UTC")
    steps("forgetOwnerAsync", "other")
    assertEquals("me", db { session() }?.owner)
    // Forgetting one owner removes only its own days, and leaves the other owner's session in
    // place.
    assertTrue(db { days("other", today, today, "UTC") }.isEmpty())
    steps("forgetOwnerAsync", "me")
    assertNull(db { session() })
    assertTrue(db { days("me", today, today, "UTC") }.isEmpty())
  }

  @Test
  fun periodicHarvestSavesTheRecentDays() {
    device()
    start()
    walk(4)
    // Runs the periodic harvest once. It saves today's four steps and stays ENQUEUED for its next
    // period.
    WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(harvest.single().id)
    assertEquals(4L, db { days("me", today, today, "UTC") }.single().count)
    assertEquals(WorkInfo.State.ENQUEUED, harvest.single().state)
  }

  @Test
  fun aSupersededCommandRejectsAsCancelled() {
    device()
    start()
    // The client's methods are synchronized, so holding its lock keeps the read from finishing.
    // The second start therefore supersedes it first.
    val read = synchronized(FitnessLocal.getLocalRecordingClient(app)) {
      host.call("NytoSteps", "readDaysAsync", "me", today, today, "UTC").also { host.call("NytoSteps", "startAsync", "me", "UTC") }
    }
    assertEquals("ERR_RECORDING_CANCELLED", read.await().code)
  }

  @Test
  fun windowsAreCutToTheSessionAndTenDaysAndCompleteOverDst() {
    val berlin = java.time.ZoneId.of("Europe/Berlin")
    val dstDay = LocalDate.parse("2026-03-29")
    val dayStart = dstDay.atStartOfDay(berlin).toInstant().toEpochMilli()
    val session = RecordingSession("me", "g", dayStart, "Europe/Berlin")
    val ceiling = ZonedDateTime.of(2026, 3, 30, 12, 0, 0, 0, berlin).toInstant().toEpochMilli()
    // 2026-03-29 in Berlin lasts 23 hours. The 28th is cut off because the session starts on the
    // 29th, and the 30th is incomplete because the ceiling falls at its noon.
    val windows = RecordingEngine.windows(session, dstDay.minusDays(1), dstDay.plusDays(1), ceiling)
    assertEquals(listOf("2026-03-29", "2026-03-30"), windows.map { it.date })
    assertEquals(23L * 3_600_000L, windows[0].end - windows[0].start)
    assertEquals(listOf(true, false), windows.map { it.complete })

    val old = RecordingSession("me", "g", 0L, "UTC")
    val now = Instant.parse("2026-12-16T12:00:00Z").toEpochMilli()
    // A session from epoch 0 still yields only the last ten days, 7 to 16 December. The 7th is
    // complete, and the 16th, at noon, is not.
    val recent = RecordingEngine.windows(old, LocalDate.parse("2026-12-01"), LocalDate.parse("2026-12-16"), now)
    assertEquals((7..16).map { "2026-12-%02d".format(it) }, recent.map { it.date })
    assertEquals(listOf(true, false), listOf(recent.first().complete, recent.last().complete))
  }

  @Test
  fun mergeDaysSumsPartsOfADayAndRejectsOverlaps() {
    fun row(date: String, start: Long, end: Long, count: Long, complete: Boolean = true, observed: Long = 1L) =
      RecordedDay("me", "g", date, "UTC", start, end, count, complete, observed)
    // The two parts of day a, [0,5] with 3 steps and [5,9] with 2, merge into [0,9] with 5 steps
    // and the later observedAt of 7. The result is sorted by date, and the merged day is expected
    // to be incomplete.
    val merged = RecordingEngine.mergeDays(listOf(row("b", 0, 5, 1), row("a", 5, 9, 2, observed = 7), row("a", 0, 5, 3)))
    assertEquals(listOf("a", "b"), merged.map { it.date })
    assertEquals(listOf(0L, 9L, 5L, false, 7L), merged[0].let { listOf(it.start, it.end, it.count, it.complete, it.observedAt) })
    assertTrue(merged[1].complete)
    // Touching parts such as 5 and 5 merge, but [0,5] and [4,9] overlap and throw.
    assertThrows(IllegalArgumentException::class.java) { RecordingEngine.mergeDays(listOf(row("a", 0, 5, 1), row("a", 4, 9, 1))) }
  }

  @Test
  fun commandGatePersistsFirstAndStopsOnlyItsOwner() {
    val saved = mutableListOf<String?>()
    var fail = false
    // The gate starts with owner a changed at 5. It persists each change through the callback, and
    // its clock always answers 9.
    val gate = RecordingCommandGate("a", 5L, { owner, _ -> check(!fail); saved += owner }, { 9L })
    val token = gate.capture()
    // Stopping for another owner does nothing, and the captured token stays current.
    assertNull(gate.stop("b"))
    assertTrue(gate.current(token))
    fail = true
    // Persisting comes first: when saving fails, select throws and the owner, the time and the
    // token stay unchanged.
    assertThrows(IllegalStateException::class.java) { gate.select("b") }
    assertEquals(listOf("a", 5L), listOf(gate.owner(), gate.changedAt()))
    assertTrue(gate.current(token))
    fail = false
    // stop(null) saves null, moves the change time to 9, and issues a new token that makes the old
    // one stale.
    val next = gate.stop(null)!!
    assertFalse(gate.current(token))
    assertTrue(gate.current(next))
    assertEquals(listOf(null, 9L), listOf(gate.owner(), gate.changedAt()))
    assertEquals(listOf<String?>(null), saved)
  }
}
