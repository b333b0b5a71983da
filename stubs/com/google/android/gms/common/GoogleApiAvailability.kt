// Stand-in for Google Play services' availability check, a device service: it answers SUCCESS
// only when the package com.google.android.gms is installed at or above the asked version.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

object ConnectionResult {
  const val SUCCESS = 0
  const val SERVICE_MISSING = 1
  const val SERVICE_VERSION_UPDATE_REQUIRED = 2
}

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int {
    val info = try {
      context.packageManager.getPackageInfo(PACKAGE, 0)
    } catch (_: PackageManager.NameNotFoundException) {
      return ConnectionResult.SERVICE_MISSING
    }
    return if (PackageInfoCompat.getLongVersionCode(info) >= minApkVersion) {
      ConnectionResult.SUCCESS
    } else {
      ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
    }
  }

  companion object {
    private const val PACKAGE = "com.google.android.gms"
    private val instance = GoogleApiAvailability()

    @JvmStatic
    fun getInstance() = instance
  }
}
