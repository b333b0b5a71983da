// Stand-in for Google Play services' tasks: the stand-in clients finish their work at once, so a
// task is already done, with a result or an exception.
package com.google.android.gms.tasks

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
  companion object {
    internal fun <T> forResult(result: T) = Task(result, null)

    internal fun <T> forException(exception: Exception) = Task<T>(null, exception)
  }

  internal fun await(): T {
    exception?.let { throw ExecutionException(it) }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }
}

object Tasks {
  @JvmStatic
  fun <T> await(task: Task<T>, timeout: Long, unit: TimeUnit): T = task.await()
}
