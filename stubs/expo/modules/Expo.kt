/*
 * Stand-in for Expo's host glue (not served here): the delegate wrapper, the application lifecycle
 * dispatcher and the factory of the React host.
 */
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(activity: Activity, val isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate() = delegate.onCreate()
}

/** No lifecycle listeners are linked here; it keeps what it was handed. */
object ApplicationLifecycleDispatcher {
  var application: Application? = null
  var configuration: Configuration? = null

  fun onApplicationCreate(application: Application) {
    this.application = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Any>) = ReactHost(context, packageList)
}
