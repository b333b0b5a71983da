/*
 * One owner's stored step count for a day, with zone, span and completeness.
 */
package expo.modules.nytosteps

internal data class RecordedDay(
  val owner: String,
  val generation: String,
  val date: String,
  val zone: String,
  val start: Long,
  val end: Long,
  val count: Long,
  val complete: Boolean,
  val observedAt: Long,
)
