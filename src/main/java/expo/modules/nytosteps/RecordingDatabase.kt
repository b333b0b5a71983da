/*
 * Stores step-recording state in a local SQLite database: at most one active session and cached
 * step counts per day. Session reads and writes use the activation table, and day caches use the
 * days table. Clearing an owner's days leaves any stored session in place.
 */
package expo.modules.nytosteps

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class RecordingDatabase(context: Context) : SQLiteOpenHelper(context, "nyto-step-recording.db", null, 1), RecordingStore {
  override fun onCreate(db: SQLiteDatabase) {
    // The singleton CHECK keeps activation at zero or one row, which session and setSession rely
    // on.
    db.execSQL("CREATE TABLE activation (singleton INTEGER PRIMARY KEY CHECK(singleton=1), owner TEXT NOT NULL, generation TEXT NOT NULL, started INTEGER NOT NULL, zone TEXT NOT NULL)")
    db.execSQL("CREATE TABLE days (owner TEXT NOT NULL, generation TEXT NOT NULL, date TEXT NOT NULL, zone TEXT NOT NULL, start INTEGER NOT NULL, end INTEGER NOT NULL, count INTEGER NOT NULL CHECK(count>=0), complete INTEGER NOT NULL, observed INTEGER NOT NULL, PRIMARY KEY(owner,generation,date,zone))")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  override fun session() = readableDatabase.rawQuery("SELECT owner,generation,started,zone FROM activation WHERE singleton=1", null).use { cursor ->
    if (!cursor.moveToFirst()) null else RecordingSession(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3))
  }

  override fun setSession(session: RecordingSession?) {
    val db = writableDatabase
    // Delete and insert share one transaction, so a failed insert keeps the previous session;
    // passing null just clears it.
    db.beginTransaction()
    try {
      db.delete("activation", null, null)
      session?.let { db.insertOrThrow("activation", null, ContentValues().apply { put("singleton", 1); put("owner", it.owner); put("generation", it.generation); put("started", it.startedAt); put("zone", it.zone) }) }
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
  }

  override fun days(owner: String, from: String, to: String, zone: String): List<RecordedDay> {
    val out = ArrayList<RecordedDay>()
    // Dates compare as text, so the inclusive range holds only when they sort lexically, such as
    // zero-padded year-month-day. Generation is not filtered, so one date can return several rows.
    readableDatabase.rawQuery("SELECT owner,generation,date,zone,start,end,count,complete,observed FROM days WHERE owner=? AND date>=? AND date<=? AND zone=? ORDER BY date,start", arrayOf(owner, from, to, zone)).use { cursor -> while (cursor.moveToNext()) out.add(RecordedDay(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getInt(7) == 1, cursor.getLong(8))) }
    return out
  }

  override fun save(day: RecordedDay) {
    // CONFLICT_REPLACE overwrites the row with the same owner, generation, date and zone. A failed
    // write, such as a negative count, returns -1, which check turns into an
    // IllegalStateException.
    val inserted = writableDatabase.insertWithOnConflict("days", null, ContentValues().apply { put("owner", day.owner); put("generation", day.generation); put("date", day.date); put("zone", day.zone); put("start", day.start); put("end", day.end); put("count", day.count); put("complete", if (day.complete) 1 else 0); put("observed", day.observedAt) }, SQLiteDatabase.CONFLICT_REPLACE)
    check(inserted != -1L) { "cache-write-failed" }
  }

  override fun forget(owner: String) { writableDatabase.delete("days", "owner=?", arrayOf(owner)) }
}
