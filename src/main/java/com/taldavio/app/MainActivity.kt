package com.taldavio.app

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

/**
 * Hosts the React Native "main" component and handles back presses per Android version.
 */
class MainActivity : ReactActivity() {

  /** Registers the splash screen and starts without restoring the saved instance state. */
  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate so the splash screen is attached before the activity's content is
    // created.
    SplashScreenManager.registerOnActivity(this)
    // Passing null keeps Android from recreating saved views and fragments, so the React tree is
    // rebuilt from JavaScript.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. Here we use a util class
   * [DefaultReactActivityDelegate] which allows you to easily enable Fabric and Concurrent React
   * (aka React 18) with two boolean flags.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate  = ReactActivityDelegateWrapper(
              this,
              true,
              object : DefaultReactActivityDelegate(                    this,                     mainComponentName,                     fabricEnabled){})

  /**
    * On Android 11 (API 30) and below, move the task to the back instead of finishing
    * the activity; fall back to the default behavior if that fails.
    * Newer versions always use the default behavior.
    */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          // With false, the move only succeeds when this activity is the task root; otherwise the
          // default back handling runs.
          if (!moveTaskToBack(false)) {
              super.invokeDefaultOnBackPressed()
          }
          // Skips the default handling once the task has been moved back.
          return
      }
      super.invokeDefaultOnBackPressed()
  }
}
