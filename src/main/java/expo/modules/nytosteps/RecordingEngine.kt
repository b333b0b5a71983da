/*
 * Records step counts per local calendar day for one owner and time zone at a time, reading them
 * from a backend and keeping them in a store. start creates or reuses a session whose random
 * generation tags every saved day. harvest splits recent days into zone-aligned windows, reads
 * each from the backend, and saves it only if the session is unchanged. Most calls take a
 * `current` check, and a false result aborts with RecordingCancelled between steps. stop harvests
 * once more before clearing the session and unsubscribing.
 */
package expo.modules.nytosteps

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID

internal class RecordingEngine(private val store: RecordingStore, private val backend: RecordingBackend, private val now: () -> Long = System::currentTimeMillis) {
  fun start(owner: String, zone: String, current: () -> Boolean): RecordingSession {
    require(owner.isNotBlank() && owner.length <= 256); ZoneId.of(zone); checkCurrent(current)
    backend.unavailableReason()?.let { throw IllegalStateException(it) }
    val existing = store.session()
    // Reuses the session only if a probe read covering at most the last minute succeeds. A
    // cancellation propagates, but any other failure falls through to a fresh subscription.
    if (existing?.owner == owner && existing.zone == zone) try {
      backend.read(maxOf(existing.startedAt, now() - 60_000), now()); checkCurrent(current); return existing
    } catch (e: RecordingCancelled) { throw e } catch (_: Exception) {}
    // Clearing the session first makes an in-flight harvest see a generation mismatch and throw
    // instead of saving.
    store.setSession(null); backend.unsubscribe(); checkCurrent(current); backend.subscribe()
    // If the final check or save fails, the new subscription is undone, and any unsubscribe error
    // is swallowed so the original exception is rethrown.
    return try { checkCurrent(current); RecordingSession(owner, UUID.randomUUID().toString(), now(), zone).also { store.setSession(it) } }
    catch (e: Exception) { try { backend.unsubscribe() } catch (_: Exception) {}; throw e }
  }

  fun status(owner: String): Map<String, Any?> {
    val session = store.session(); val enabled = session?.owner == owner; val reason = backend.unavailableReason()
    // The sentinel dates fetch every stored day, so lastSync is the newest observedAt overall, or
    // null when nothing is stored.
    val zone = session?.zone ?: "UTC"; val lastSync = store.days(owner, "0000-01-01", "9999-12-31", zone)
      .maxOfOrNull { it.observedAt }?.let { Instant.ofEpochMilli(it).toString() }
    var failure = reason; var active = false
    if (reason == null && enabled && session != null) try { backend.read(maxOf(session.startedAt, now() - 60_000), now()); active = true } catch (_: Exception) { failure = "read-failed" }
    // A backend reason is reported as the availability itself
    val availability = reason ?: if (session != null && !enabled) "owner-mismatch" else if (active) "available" else if (failure != null) "unavailable" else "disabled"
    return mapOf("availability" to availability, "enabled" to enabled, "subscriptionActive" to active, "timeZone" to if (enabled && session != null) session.zone else null, "ownerMatches" to enabled, "lastSyncAt" to lastSync, "failureCode" to failure)
  }

  fun read(owner: String, from: String, to: String, zone: String, current: () -> Boolean, allowHarvest: Boolean = true): List<Map<String, Any?>> {
    // Both ends are inclusive and at most 366 days apart, so 2024-01-01 to 2025-01-01 is accepted.
    val fromDate = LocalDate.parse(from); val toDate = LocalDate.parse(to); require(!toDate.isBefore(fromDate) && toDate.toEpochDay() - fromDate.toEpochDay() <= 366); ZoneId.of(zone); checkCurrent(current)
    // Without a matching session, only already stored rows are returned.
    val session = store.session(); if (allowHarvest && session?.owner == owner && session.zone == zone) harvest(session, fromDate, toDate, now(), current)
    checkCurrent(current); return mergeDays(store.days(owner, from, to, zone)).map {
      mapOf("date" to it.date, "startAt" to Instant.ofEpochMilli(it.start).toString(), "endAt" to Instant.ofEpochMilli(it.end).toString(), "count" to it.count, "complete" to it.complete, "observedAt" to Instant.ofEpochMilli(it.observedAt).toString()) }
  }

  fun readWindow(owner: String, start: Long, end: Long, zone: String, current: () -> Boolean): Long? {
    require(owner.isNotBlank() && owner.length <= 256); ZoneId.of(zone); require(start < end); checkCurrent(current)
    val session = store.session() ?: return null; val ceiling = now()
    // Returns null instead of throwing when the window predates the session, is older than ten
    // days or extends past now.
    if (session.owner != owner || session.zone != zone || start < session.startedAt || start < ceiling - HISTORY_MS || end > ceiling) return null
    backend.unavailableReason()?.let { return null }
    val result = backend.read(start, end); require(result >= 0); checkCurrent(current)
    // The session may have been replaced during the backend read, so the result is discarded by
    // throwing.
    if (store.session()?.generation != session.generation) throw RecordingCancelled(); return result
  }

  fun harvestCurrent(current: () -> Boolean) { val session = store.session() ?: return
    // Covers today and the nine days before it, which is ten days, matching HISTORY_MS.
    val zone = ZoneId.of(session.zone); val to = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate(); harvest(session, to.minusDays(9), to, now(), current)
  }

  private fun harvest(session: RecordingSession, from: LocalDate, to: LocalDate, ceiling: Long, current: () -> Boolean) {
    backend.unavailableReason()?.let { throw IllegalStateException(it) }
    val existing = store.days(session.owner, from.toString(), to.toString(), session.zone)
    windows(session, from, to, ceiling).forEach {
      checkCurrent(current)
      val saved = existing.firstOrNull { day -> day.generation == session.generation && day.date == it.date }
      // Never replace a stored day with a window that does not cover it
      if (saved != null && (it.start > saved.start || it.end < saved.end)) return@forEach
      val count = backend.read(it.start, it.end); require(count >= 0); checkCurrent(current)
      // This check runs after the read, so a session cleared by stop or forget during it prevents
      // the save.
      if (store.session()?.generation != session.generation) throw RecordingCancelled()
      // The harvest ceiling is saved as observedAt.
      store.save(RecordedDay(session.owner, session.generation, it.date, session.zone, it.start, it.end, count, it.complete, ceiling))
    }
  }

  fun stop(owner: String?, current: () -> Boolean, at: Long = now()) { val session = store.session()
    if (owner != null && session?.owner != owner) return
    // Harvest failures are ignored so that stop still clears the session; `at` is the ceiling for
    // the last harvest.
    try { if (session != null) { val zone = ZoneId.of(session.zone); val to = Instant.ofEpochMilli(at).atZone(zone).toLocalDate(); harvest(session, to.minusDays(9), to, at, current) } } catch (_: Exception) {}
    checkCurrent(current); store.setSession(null); backend.unsubscribe()
  }

  /**
   * Clearing the session before deleting data makes a concurrent harvest abort rather than re-save
   * the owner's days.
   */
  fun forget(owner: String, current: () -> Boolean) { if (store.session()?.owner == owner) { store.setSession(null); store.forget(owner); checkCurrent(current); backend.unsubscribe() } else store.forget(owner) }

  companion object {
    /**
     * Ten days is 864,000,000 ms.
     */
    private const val HISTORY_MS = 10L * 24 * 60 * 60 * 1000
    fun windows(session: RecordingSession, from: LocalDate, to: LocalDate, ceiling: Long): List<DayWindow> {
      val zone = ZoneId.of(session.zone); val result = mutableListOf<DayWindow>(); var day = from
      while (!day.isAfter(to)) { val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli(); val dayEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // A day on which the session started at 14:00 yields a window from 14:00 to midnight with
        // complete false; today ends at the ceiling and is incomplete too.
        val start = maxOf(dayStart, session.startedAt); val end = minOf(dayEnd, ceiling); if (start < end && start >= ceiling - HISTORY_MS) result += DayWindow(day.toString(), start, end, start == dayStart && end == dayEnd); day = day.plusDays(1) }
      return result
    }
    fun checkCurrent(current: () -> Boolean) { if (!current()) throw RecordingCancelled() }
    /**
     * Rows for the same date must not overlap. Counts of 100 and 50 merge into 150 with complete
     * false, spanning the first start to the last end.
     */
    fun mergeDays(rows: List<RecordedDay>): List<RecordedDay> = rows.groupBy { it.date }.map { (_, group) ->
      val sorted = group.sortedBy { it.start }; require(sorted.zipWithNext().all { (left, right) -> left.end <= right.start })
      val first = sorted.first(); first.copy(end = sorted.last().end, count = sorted.sumOf { it.count },
        complete = sorted.size == 1 && first.complete, observedAt = sorted.fold(first.observedAt) { acc, row -> maxOf(acc, row.observedAt) }) }
        .sortedBy { it.date }
  }
}
