package com.facebook.react

import android.app.Application
import expo.modules.kotlin.modules.Module
import expo.modules.nytoaudioclips.NytoAudioClipsModule
import expo.modules.nytoscreentime.NytoScreenTimeModule
import expo.modules.nytosleep.NytoSleepModule
import expo.modules.nytosteps.NytoStepsModule

/**
 * What React Native's autolinking generates into the app: the native modules that it registers.
 */
class PackageList(private val application: Application) {
  val packages: List<Class<out Module>> = listOf(
    NytoSleepModule::class.java,
    NytoStepsModule::class.java,
    NytoScreenTimeModule::class.java,
    NytoAudioClipsModule::class.java,
  )
}
