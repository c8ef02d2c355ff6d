/* Stand-in for Expo's AppContext (not served here): the React context and the permissions manager. */
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.interfaces.permissions.Permissions

class AppContext(val host: ReactHost) {
  /** Null once the host is destroyed. */
  var reactContext: Context? = host.context
  val permissions: Permissions? get() = host
}
