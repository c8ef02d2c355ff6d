/* Stand-in for Expo's permissions interface (not served here); the React host stand-in implements it. */
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun getPermissions(promise: Promise, vararg permissions: String)

  fun askForPermissions(promise: Promise, vararg permissions: String)

  companion object {
    @JvmStatic
    fun getPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
      if (manager == null) return promise.reject("E_NO_PERMISSIONS", "No permissions manager", null)
      manager.getPermissions(promise, *permissions)
    }

    @JvmStatic
    fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
      if (manager == null) return promise.reject("E_NO_PERMISSIONS", "No permissions manager", null)
      manager.askForPermissions(promise, *permissions)
    }
  }
}
