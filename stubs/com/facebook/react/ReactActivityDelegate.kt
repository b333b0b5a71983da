// Stand-in for React Native's ReactActivityDelegate: it names the component that the activity
// shows and, when the activity is created, starts the application's React host.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: Activity?,
  open val mainComponentName: String?
) {
  var reactHost: ReactHost? = null
    private set

  open fun onCreate(savedInstanceState: Bundle?) {
    reactHost = (activity?.application as? ReactApplication)?.reactHost
  }
}
