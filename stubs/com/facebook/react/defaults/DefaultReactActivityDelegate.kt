// Stand-in for React Native's DefaultReactActivityDelegate: a React delegate that also says
// whether the new renderer (Fabric) is on. No renderer runs here.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  val fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName)
