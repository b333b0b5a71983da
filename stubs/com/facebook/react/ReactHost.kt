// Stand-in for React Native's ReactHost. No JavaScript engine runs here: the host holds the native
// modules that the app registers and lets a caller play the JavaScript side, calling a module's
// function by name with JavaScript-style arguments (numbers as Double, arrays as List, null).
package com.facebook.react

import expo.modules.kotlin.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface ReactHost {
  /** The names of the registered modules. */
  val moduleNames: List<String>

  /** Calls [function] of [module] as JavaScript would; the result settles as its promise does. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise
}

/** The JavaScript promise of one call: a value, or a reject code and message. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  val isSettled: Boolean get() = settled.count == 0L

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    this.code = code
    this.message = message
    settled.countDown()
  }

  /** Waits for a promise that another thread settles. */
  fun await(timeoutMs: Long = 10_000L): JsPromise {
    check(settled.await(timeoutMs, TimeUnit.MILLISECONDS)) { "The promise did not settle" }
    return this
  }

  override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
