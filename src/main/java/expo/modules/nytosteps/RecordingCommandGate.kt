/*
 * Tracks the selected owner and a command epoch under one monitor. Each select persists the owner
 * and its timestamp, then bumps the epoch, so tokens captured earlier stop matching current and
 * work tied to them can see it was superseded.
 */
package expo.modules.nytosteps

internal class RecordingCommandGate(
  initialOwner: String?,
  initialChangedAt: Long,
  private val persist: (String?, Long) -> Unit,
  private val now: () -> Long = { System.currentTimeMillis() },
) {
  private var selectedOwner: String? = initialOwner
  private var changed = initialChangedAt
  private var epoch: Long = 0L

  @Synchronized fun owner() = selectedOwner
  @Synchronized fun changedAt() = changed
  @Synchronized fun capture() = epoch
  @Synchronized fun current(token: Long) = token == epoch
  @Synchronized fun select(owner: String?): Long {
    val changedAt = now()
    // persist runs before any field changes, so a throwing persist leaves the gate untouched.
    persist(owner, changedAt)
    selectedOwner = owner
    changed = changedAt
    epoch += 1
    return epoch
  }

  // Returns null without changing anything when a non-null owner isn't the selected one.
  @Synchronized fun stop(owner: String?): Long? =
    if (owner != null && owner != selectedOwner) null else select(null)
}
