// Stand-in for Expo's ReactActivityDelegateWrapper: it wraps the app's React delegate so that Expo
// packages could take part in the activity's life; no such package runs here, so it hands each
// call on to the wrapped delegate.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName: String? get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate.onCreate(savedInstanceState)
  }
}
