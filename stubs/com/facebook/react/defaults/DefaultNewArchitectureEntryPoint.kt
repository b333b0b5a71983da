// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level that React
// Native loads with, and whether Fabric is on.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic
  val fabricEnabled: Boolean = true
}
