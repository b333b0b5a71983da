/*
 * Abstracts the step source: why recording is unavailable (null when usable), subscription
 * control, and a step total over a time range.
 */
package expo.modules.nytosteps

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

internal interface RecordingBackend {
  fun unavailableReason(): String?
  fun subscribe()
  fun unsubscribe()
  @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
  fun read(start: Long, end: Long): Long
}
