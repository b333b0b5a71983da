/*
 * Boots MainActivity under Robolectric the way a device would, then checks the React host it
 * exposes: the stable release level, the "main" component, that the host is the application's own,
 * the four module names in order, and one sample call to each module. A second test checks that a
 * back press finishes the activity.
 */
package com.taldavio.app

import android.content.res.Configuration
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startRegistersTheFourModulesAndTheyAnswer() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    val host = activity.reactActivityDelegate.reactHost!!
    assertSame(app.reactHost, host)
    // The expected order is the same as the order of PackageList's packages list.
    assertEquals(listOf("NytoSleep", "NytoSteps", "NytoScreenTime", "NytoAudioClips"), host.moduleNames)
    assertEquals(false, host.js("NytoSleep", "availableAsync"))
    assertEquals("play-services-unavailable", (host.js("NytoSteps", "getStatusAsync", "me") as Map<*, *>)["availability"])
    assertEquals("granted", host.js("NytoScreenTime", "getStatusAsync"))
    // settle is used here instead of js because js fails on a rejection, and this case checks the
    // rejection code.
    assertEquals("ERR_AUDIO_DURATION", host.settle("NytoAudioClips", "durationAsync", "file:///none.m4a").code)
    // Passes an unchanged copy of the current configuration so that the application's
    // onConfigurationChanged runs once without failing.
    app.onConfigurationChanged(Configuration(app.resources.configuration))
  }

  @Test
  fun backPressOnNewerAndroidFinishesTheActivity() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }
}
