// Stand-in for Expo's AppContext: what a module knows of the app, here its React context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
