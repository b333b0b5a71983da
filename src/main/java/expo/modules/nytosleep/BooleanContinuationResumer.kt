/*
 * Wraps a Boolean continuation as a callback that resumes its coroutine with the argument.
 */
package expo.modules.nytosleep

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private class BooleanContinuationResumer(
    private val continuation: Continuation<Boolean>
) : (Boolean) -> Unit {
    override operator fun invoke(value: Boolean) {
        // Calling this twice throws IllegalStateException, since a continuation resumes only once.
        continuation.resume(value)
    }
}
