/*
 * Exposes a native module named FormaWear that links the JS watch UI to the phone over the
 * Wearable Data Layer and to health write permissions. Incoming command messages pass through one
 * shared listener, registered only while JS observes events, and become "command" events; JS
 * answers with reply on a separate path. Health calls act only on API 34 and up, resolving null or
 * false below it. Which update functions exist depends on the package name, checked while the
 * definition is built.
 */
package app.zentenex.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.concurrent.thread

/**
 * Native bridges for the watch UI: the Data Layer messenger to the phone, the
 * health write permission prompt, and exporting a session to health data.
 */
class WearModule : Module() {
  /**
   * Throws if the React context is gone, so calls that read it fail instead of passing null on.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  // Forwards command messages below 64 KiB to JS.
  private val listener = MessageClient.OnMessageReceivedListener { event ->
    if (event.path == "/ft/command" && event.data.size < 65536) {
      // Example: a 100-byte message on /ft/command becomes an event with the sender node id and
      // the bytes decoded as UTF-8; other paths, or 65536 bytes and up, are dropped.
      sendEvent("command", Bundle().apply {
        putString("node", event.sourceNodeId)
        putString("body", event.data.decodeToString())
      })
    }
  }

  override fun definition() = ModuleDefinition {
    Name("FormaWear")
    Events("command")

    OnStartObserving {
      Wearable.getMessageClient(context).addListener(listener)
    }
    OnStopObserving {
      // The React context may already be gone here.
      appContext.reactContext?.let {
        Wearable.getMessageClient(it).removeListener(listener)
      }
    }

    AsyncFunction("reply") { node: String, body: String ->
      Wearable.getMessageClient(context)
        .sendMessage(node, "/ft/state", body.toByteArray())
      // Returns Unit so JS gets no value; the send task is not awaited, so failed delivery is not
      // reported.
      Unit
    }

    AsyncFunction("healthAccess") { promise: Promise ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Asks for every permission in writes and settles the promise with the result.
        Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, *writes)
      } else {
        promise.resolve(null)
      }
    }

    AsyncFunction("healthEnabled") {
      // True when at least one of writes is granted, not all of them.
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        writes.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }

    AsyncFunction("exportHealth") { payload: String, promise: Promise ->
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        exportSession(context, payload, promise)
      } else {
        promise.resolve(false)
      }
    }

    // The phone app serves release transfers; other builds push the bundled
    // wear.apk instead.
    if (context.packageName == "app.zentenex.mobile") {
      AsyncFunction("latestVersion") { releaseInfo().getString("version") }
      AsyncFunction("sendRelease") { version: String, promise: Promise ->
        val app = context.applicationContext
        // compareAndSet lets only one transfer start at a time; a call while one runs is rejected
        // with BUSY.
        if (WearTransfer.running.compareAndSet(false, true)) {
          // Runs off the JS thread; the transfer can take a while.
          thread(name = "WearDownload") {
            try {
              WearTransfer.send(app, version)
              promise.resolve(null)
            } catch (error: Exception) {
              promise.reject("TRANSFER", error.message, error)
            }
          }
        } else {
          promise.reject("BUSY", "Transfer already running", null)
        }
      }
      AsyncFunction("transferStatus") { WearTransfer.status(context) }
    } else {
      AsyncFunction("update") { promise: Promise ->
        val apk = context.assets.open("wear.apk").use { it.readBytes() }
        sendApk(apk, promise)
      }
    }
  }

  private fun sendApk(apk: ByteArray, promise: Promise) {
    // The APK goes as an asset in a data item at /ft/update, and the promise settles with the put
    // task's outcome.
    val request = PutDataMapRequest.create("/ft/update").apply {
      dataMap.putAsset("apk", Asset.createFromBytes(apk))
      // A fresh timestamp makes each push a changed data item.
      dataMap.putLong("time", System.currentTimeMillis())
    }.asPutDataRequest().setUrgent()
    Wearable.getDataClient(context).putDataItem(request)
      .addOnSuccessListener { promise.resolve(null) }
      .addOnFailureListener { promise.reject("TRANSFER", it.message, it) }
  }
}
