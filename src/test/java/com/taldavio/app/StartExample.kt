package com.taldavio.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start: the app starts as on a device, then JavaScript's part is played. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val host = startApp()
    println("registered modules: ${host.moduleNames}")
    println("NytoSleep.availableAsync() -> ${host.settle("NytoSleep", "availableAsync")}")
    println("NytoScreenTime.getStatusAsync() -> ${host.settle("NytoScreenTime", "getStatusAsync")}")
  }
}
