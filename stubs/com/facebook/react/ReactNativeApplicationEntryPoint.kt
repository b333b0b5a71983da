// Stand-in for React Native's ReactNativeApplicationEntryPoint. On a device it loads React
// Native's native libraries; there are none here, so loading has nothing to do.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) = Unit
}
