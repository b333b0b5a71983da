/*
 * Sets up the app process for React Native with Expo modules. On creation it sets the
 * new-architecture release level, loads React Native and then notifies Expo's lifecycle
 * dispatcher. The dispatcher also receives every configuration change.
 */
package com.taldavio.app

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

    /**
     * Built on the first read of reactHost from the autolinked package list, then reused, so
     * applicationContext is not touched while the object is being constructed.
     */
    private val lazyReactHost: ReactHost by
        lazy { ExpoReactHostFactory.getDefaultReactHost(
          context = applicationContext,
          packageList = PackageList(this).packages) }

    override val reactHost: ReactHost get() = lazyReactHost

  override fun onCreate() {
    super.onCreate()

    // Use the stable React Native release level; unknown values fall back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // The literal upper-cases to STABLE, so this lookup gives the same value as the fallback.
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }

    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
