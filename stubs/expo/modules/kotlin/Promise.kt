// Stand-in for Expo's Promise: how a native function settles the JavaScript promise of a call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
