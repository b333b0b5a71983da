// Stand-in for Expo's ApplicationLifecycleDispatcher, which hands the application's creation and
// configuration changes to the lifecycle listeners of the Expo packages. None of this app's
// packages registers one, so there is nobody to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
