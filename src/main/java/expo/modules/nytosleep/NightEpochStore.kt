/*
 * Persists sleep sessions in a private SharedPreferences file, with one JSON entry per owner under
 * "session:<owner>". It also stores the sampling owner, a generation counter and the active owner
 * and start. Every public method runs under LOCK, and each write is a commit() wrapped in check,
 * so a failed write throws IllegalStateException. activate succeeds only for the bound sampling
 * owner, and append stores only into a session that begin created with the same startedAt.
 */
package expo.modules.nytosleep

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class NightEpochStore(context: Context) {
  private val prefs =
    context.getSharedPreferences("nyto_sleep_epochs", Context.MODE_PRIVATE)
  private val activeOwnerKey = "activeOwner"
  private val activeStartKey = "activeStartedAt"
  private val samplingOwnerKey = "samplingOwner"
  private val samplingGenerationKey = "samplingGeneration"

  private data class Session(val owner: String, val startedAt: Long, val epochs: List<SleepEpoch>)

  private fun key(owner: String) = "session:$owner"

  /**
   * Reads 0 until the first rebind or revocation increments it.
   */
  fun samplingGeneration(): Long =
    synchronized(LOCK) {
      prefs.getLong(samplingGenerationKey, 0)
    }

  fun isSamplingOwner(owner: String): Boolean =
    synchronized(LOCK) { prefs.getString(samplingOwnerKey, null) == owner }

  /**
   * Returns true when the owner differs; the active session is then cleared in its own commit
   * before the generation is incremented, and null unbinds.
   */
  fun bindSamplingOwner(owner: String?): Boolean =
    synchronized(LOCK) {
      val changed = prefs.getString(samplingOwnerKey, null) != owner
      if (changed) deactivateAll()
      val editor = prefs.edit()
      if (changed) editor.putLong(samplingGenerationKey, samplingGeneration() + 1)
      if (owner == null) editor.remove(samplingOwnerKey) else editor.putString(samplingOwnerKey, owner)
      check(editor.commit()) { "Sleep sampling owner binding failed" }
      changed
    }

  fun revokeSamplingOwner() {
    synchronized(LOCK) {
      check(
        prefs
          .edit()
          .remove(samplingOwnerKey)
          .remove(activeOwnerKey)
          .remove(activeStartKey)
          .putLong(samplingGenerationKey, samplingGeneration() + 1)
          .commit(),
      ) { "Sleep sampling owner revocation failed" }
    }
  }

  /**
   * Missing keys or malformed JSON return null, so a corrupt entry acts as absent, and epochs
   * without peakActivity read as 0.0.
   */
  private fun load(owner: String): Session? = try {
    val raw = prefs.getString(key(owner), null) ?: return null
    val json = JSONObject(raw)
    val array = json.getJSONArray("epochs")
    Session(json.getString("owner"), json.getLong("startedAt"), List(array.length()) { index ->
      val epoch = array.getJSONObject(index)
      SleepEpoch(
        t = epoch.getLong("t"),
        activity = epoch.getDouble("activity"),
        samples = epoch.getInt("samples"),
        peakActivity = epoch.optDouble("peakActivity", 0.0),
      )
    })
  } catch (_: Exception) { null }

  private fun save(session: Session) {
    val json = JSONObject().put("owner", session.owner).put("startedAt", session.startedAt)
    val array = JSONArray()
    session.epochs.forEach { epoch ->
      array.put(
        JSONObject()
          .put("t", epoch.t)
          .put("activity", epoch.activity)
          .put("samples", epoch.samples)
          .put("peakActivity", epoch.peakActivity),
      )
    }
    check(prefs.edit().putString(key(session.owner), json.put("epochs", array).toString()).commit()) {
      "Sleep epoch storage failed"
    }
  }

  /**
   * A matching session is kept as is, while a different startedAt overwrites it and discards its
   * epochs.
   */
  fun begin(owner: String, startedAt: Long) =
    synchronized(LOCK) {
      val existing = load(owner)
      if (existing?.owner != owner || existing.startedAt != startedAt) {
        save(Session(owner, startedAt, emptyList()))
      }
    }

  fun append(owner: String, startedAt: Long, epoch: SleepEpoch) =
    synchronized(LOCK) {
      val existing = load(owner)
      if (existing == null || existing.owner != owner || existing.startedAt != startedAt) return@synchronized
      // An epoch with more samples replaces the stored one for the same minute.
      val byTime = existing.epochs.associateByTo(linkedMapOf()) { it.t }
      // Example: a stored minute with 12 samples survives an incoming one with 8 but is replaced
      // by one with 20.
      if (epoch.samples > (byTime[epoch.t]?.samples ?: 0)) byTime[epoch.t] = epoch
      save(existing.copy(epochs = byTime.values.sortedBy { it.t }))
    }

  fun read(owner: String, startedAt: Long): List<SleepEpoch> =
      synchronized(LOCK) {
        load(owner)?.takeIf { it.owner == owner && it.startedAt == startedAt }?.epochs.orEmpty()
      }

  fun matches(owner: String, startedAt: Long): Boolean =
    synchronized(LOCK) { load(owner).let { it?.owner == owner && it?.startedAt == startedAt } }

  /**
   * A generation that no longer matches means sampling was rebound or revoked after that value was
   * read, so the call is refused.
   */
  fun activate(owner: String, startedAt: Long, generation: Long? = null): Boolean =
    synchronized(LOCK) {
      if (!isSamplingOwner(owner) || (generation != null && samplingGeneration() != generation)) {
        false
      } else {
        check(
          prefs
            .edit()
            .putString(activeOwnerKey, owner)
            .putLong(activeStartKey, startedAt)
            .commit(),
        ) { "Sleep session activation failed" }
        true
      }
    }

  fun isActive(owner: String, startedAt: Long) =
    synchronized(LOCK) {
      prefs.getString(activeOwnerKey, null) == owner &&
        prefs.getLong(activeStartKey, 0) == startedAt
    }

  fun deactivate(owner: String, startedAt: Long) =
    synchronized(LOCK) {
      // Clears only when this exact owner and start are active.
      if (isActive(owner, startedAt)) deactivateAll()
    }

  fun deactivateAll() = synchronized(LOCK) {
      check(
        prefs
          .edit()
          .remove(activeOwnerKey)
          .remove(activeStartKey)
          .commit(),
      ) { "Sleep session deactivation failed" }
    }

  fun clear(owner: String, startedAt: Long) =
    synchronized(LOCK) {
      val existing = load(owner)
      if (existing?.owner != owner || existing?.startedAt != startedAt) return@synchronized
      check(prefs.edit().remove(key(owner)).commit()) { "Sleep epoch cleanup failed" }
    }

  /**
   * Removes the owner's session whatever its start, and revoking sampling also clears the active
   * keys.
   */
  fun clearOwner(owner: String) =
    synchronized(LOCK) {
      if (isSamplingOwner(owner)) revokeSamplingOwner()
      if (prefs.getString(activeOwnerKey, null) == owner) deactivateAll()
      check(prefs.edit().remove(key(owner)).commit()) { "Sleep owner cleanup failed" }
    }

  companion object {
    /**
     * Shared by every instance, so stores on the same file serialize their read-modify-write
     * steps.
     */
    private val LOCK = Any()
  }
}
