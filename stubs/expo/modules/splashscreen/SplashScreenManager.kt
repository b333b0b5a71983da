// Stand-in for expo-splash-screen's SplashScreenManager. On a device it keeps the splash screen up
// until JavaScript hides it; no JavaScript runs here, so there is nothing to keep it for.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) = Unit
}
