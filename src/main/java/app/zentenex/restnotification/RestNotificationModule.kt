/*
 * Exposes the native rest notification to JavaScript as an Expo module named RestNotification,
 * passing show, hide, extension and trial-mode calls to RestNotifier with the application context.
 * While the module is alive, RestNotifier's extend callback is sent out as onExtend events
 * carrying a key. Notification permission goes through Expo's permissions manager on Android 13
 * and later, and is read from the notification settings on older versions.
 */
package app.zentenex.restnotification

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Bridge to the native rest notification.
 */
class RestNotificationModule : Module() {
    /**
     * Resolved again on every access, so any function called after the React context is gone
     * throws ReactContextLost.
     */
    private val context: Context
        get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

    override fun definition() = ModuleDefinition {
        Name("RestNotification")
        Events("onExtend")

        OnCreate {
            // RestNotifier holds this callback in a shared static slot, so only the most recently
            // created module instance receives extend events.
            RestNotifier.onExtend = { key -> sendEvent("onExtend", bundleOf("key" to key)) }
        }

        OnDestroy {
            // Cleared so RestNotifier stops emitting events through a destroyed module.
            RestNotifier.onExtend = null
        }

        Function("show") { payload: RestPayloadRecord ->
            RestNotifier.show(context, payload.toPayload())
        }

        Function("hide") {
            RestNotifier.hide(context)
        }

        Function("takeExtension") { fallback: String ->
            RestNotifier.takeExtension(context, fallback)
        }

        Function("getTrialMode") {
            RestNotifier.trialMode(context)
        }

        Function("setTrialMode") { mode: String ->
            RestNotifier.setTrialMode(context, mode)
        }

        AsyncFunction("getPermission") { promise: Promise ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                promise.resolve(legacyPermission())
            } else {
                Permissions.getPermissionsWithPermissionsManager(
                    appContext.permissions, promise, Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        AsyncFunction("requestPermission") { promise: Promise ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Requesting on older versions shows no prompt and gives the same result as
                // getPermission.
                promise.resolve(legacyPermission())
            } else {
                Permissions.askForPermissionsWithPermissionsManager(
                    appContext.permissions, promise, Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    // Before API 33 there is no runtime permission; report whether notifications are enabled.
    private fun legacyPermission(): Bundle {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        return bundleOf(
            "granted" to enabled,
            "canAskAgain" to false,
            "status" to if (enabled) "granted" else "denied",
        )
    }
}
