/*
 * Stand-in for React Native's host (not served here; the JS bundle is not part of this project).
 * On start it loads the Expo modules listed under android.modules in expo-module.config.json, as
 * autolinking does, and lets the start call their functions by name, the way the bundle would.
 * It also serves the permissions manager, asking through the activity's permission request.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class ReactHost(val context: Context, val packages: List<Any>) : Permissions {
  var activity: Activity? = null
  var component: String? = null
  val modules = LinkedHashMap<String, Module>()
  /** Receives each event a module sends: module name, event name, body. */
  var onEvent: ((String, String, Bundle?) -> Unit)? = null
  val appContext = AppContext(this)
  private val queue = Executors.newSingleThreadExecutor()
  private val asking = ArrayList<Pair<Promise, Array<out String>>>()

  fun start(activity: Activity, component: String) {
    this.activity = activity
    this.component = component
    if (appContext.reactContext != null && modules.isNotEmpty()) return
    // A destroyed host starts again with a fresh context and fresh modules.
    appContext.reactContext = context
    modules.clear()
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until names.length()) {
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module.load()
      modules[module.moduleName] = module
      module.definition.onCreate?.invoke()
    }
  }

  /** Calls a function of a module as JS does; startObserving / stopObserving run the hooks. */
  fun call(module: String, function: String, args: JSONArray): CompletableFuture<Any?> {
    val promise = FuturePromise()
    val definition = modules[module]?.definition
      ?: return promise.apply { reject("ERR_MODULE_NOT_FOUND", "No module $module", null) }
    when (function) {
      "startObserving" -> definition.onStartObserving?.invoke().also { promise.resolve(null) }
      "stopObserving" -> definition.onStopObserving?.invoke().also { promise.resolve(null) }
      else -> {
        val target = definition.functions[function]
          ?: return promise.apply { reject("ERR_FUNCTION_NOT_FOUND", "No function $module.$function", null) }
        if (target.async) queue.execute { target.call(args, promise) } else target.call(args, promise)
      }
    }
    return promise
  }

  fun destroy() {
    modules.values.forEach { it.definition.onDestroy?.invoke() }
    appContext.reactContext = null
  }

  private fun result(permissions: Array<out String>): Bundle {
    val granted = permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    return Bundle().apply {
      putString("status", if (granted) "granted" else "denied")
      putBoolean("granted", granted)
      putBoolean("canAskAgain", true)
      putString("expires", "never")
    }
  }

  override fun getPermissions(promise: Promise, vararg permissions: String) = promise.resolve(result(permissions))

  override fun askForPermissions(promise: Promise, vararg permissions: String) {
    val current = result(permissions)
    if (current.getBoolean("granted")) return promise.resolve(current)
    synchronized(asking) { asking.add(promise to permissions) }
    Handler(Looper.getMainLooper()).post { checkNotNull(activity).requestPermissions(permissions, 1) }
  }

  /** The activity got the answer: every waiting request is settled from the granted state. */
  fun onRequestPermissionsResult() {
    val waiting = synchronized(asking) { asking.toList().also { asking.clear() } }
    waiting.forEach { (promise, permissions) -> promise.resolve(result(permissions)) }
  }

  private class FuturePromise : CompletableFuture<Any?>(), Promise {
    override fun resolve(value: Any?) {
      complete(value)
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      completeExceptionally(CodedException(code, message, cause))
    }
  }
}
