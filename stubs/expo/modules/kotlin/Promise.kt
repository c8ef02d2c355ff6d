/* Stand-in for Expo's Promise (not served here): settles a JS call. */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
