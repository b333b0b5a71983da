package com.taldavio.app

import android.os.Looper
import com.facebook.react.JsPromise
import com.facebook.react.ReactHost
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Android creates MainApplication from the manifest and starts MainActivity; returns the host. */
fun startApp(): ReactHost {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  return requireNotNull(activity.reactActivityDelegate.reactHost)
}

val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** Plays JavaScript: calls the function and waits, running the main looper, until it settles. */
fun ReactHost.settle(module: String, function: String, vararg args: Any?): JsPromise =
  call(module, function, *args).settled()

fun JsPromise.settled(timeoutMs: Long = 10_000L): JsPromise {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!isSettled && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    if (!isSettled) Thread.sleep(2)
  }
  check(isSettled) { "The promise did not settle" }
  return this
}

/** The value that the call resolves with; a rejection fails. */
fun ReactHost.js(module: String, function: String, vararg args: Any?): Any? {
  val promise = settle(module, function, *args)
  check(promise.code == null) { promise.toString() }
  return promise.value
}

/** Android builds the service from the intent that the app started it with, and starts it. */
fun <T : android.app.Service> startRecordedService(type: Class<T>): T {
  val intent = requireNotNull(shadowOf(app).nextStartedService) { "No service was started" }
  check(intent.component?.className == type.name) { "Started ${intent.component}" }
  return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
}
