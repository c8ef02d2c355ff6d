/*
 * Stand-in for React Native's application side (not served here): ReactApplication, the
 * autolinked PackageList, the native loader and the activity delegate that starts the component.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context

interface ReactApplication {
  val reactHost: ReactHost
}

/** No React packages are autolinked here; Expo modules come from expo-module.config.json. */
class PackageList(val application: Application) {
  val packages: MutableList<Any> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** There are no native libraries to load; this records that the app asked for them. */
  var loaded = false

  fun loadReactNative(context: Context) {
    loaded = true
  }
}

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  open fun onCreate() {
    (activity.application as ReactApplication).reactHost.start(activity, checkNotNull(mainComponentName))
  }
}
