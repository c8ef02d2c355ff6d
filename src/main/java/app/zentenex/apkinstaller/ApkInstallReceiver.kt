/*
 * Turns a PackageInstaller status broadcast into a string outcome for the static listener:
 * "pending-user", "success", "cancelled" or "failed", with an optional message. When the installer
 * needs user action, the receiver starts the confirmation activity itself.
 */
package app.zentenex.apkinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Получатель результата установки от PackageInstaller.
class ApkInstallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without a status defaults to STATUS_FAILURE, so it is reported through the
    // generic failed branch.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // API 33 added the typed getParcelableExtra, and older releases fall back to the deprecated
      // untyped form.
      val confirm: Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }
      if (confirm != null) {
        try {
          // NEW_TASK is required because a receiver's context is not an activity.
          context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
          // This only reports that the dialog was shown. The final result comes in a later status
          // broadcast.
          listener?.invoke("pending-user", null)
        } catch (e: Exception) {
          listener?.invoke("failed", e.message)
        }
      } else {
        listener?.invoke("failed", "No confirmation dialog from the installer")
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      listener?.invoke("success", null)
    } else {
      // STATUS_FAILURE_ABORTED — установка прервана, например пользователь отклонил диалог.
      if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
        listener?.invoke("cancelled", message)
      } else {
        // For other failure codes, the message includes the numeric status and the installer text,
        // which prints as "null" when absent.
        listener?.invoke("failed", "status $status: $message")
      }
    }
  }

  /**
   * The listener is volatile so a callback set from another thread is seen here. While it is null,
   * outcomes are dropped.
   */
  companion object {
    // Статический колбэк, получающий итог установки.
    @Volatile var listener: ((String, String?) -> Unit)? = null
  }
}
