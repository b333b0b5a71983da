package expo.modules.nytosleep

import android.os.Build

/**
 * Whether [sdk] may request the health foreground-service type.
 */
internal fun supportsHealthForegroundType(sdk: Int): Boolean =
  sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
