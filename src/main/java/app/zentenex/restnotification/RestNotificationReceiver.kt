/*
 * Forwards the phase alarm, extend-button and swipe-away broadcasts to the matching RestNotifier
 * handler, together with the receiving context.
 */
package app.zentenex.restnotification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Будильник смены фазы, кнопка продления и смахивание ongoing-уведомления.
 */
class RestNotificationReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_PHASE = "app.zentenex.restnotification.PHASE"
        const val ACTION_EXTEND = "app.zentenex.restnotification.EXTEND"

        /** Пользователь смахнул ongoing-уведомление. */
        const val ACTION_DISMISSED = "app.zentenex.restnotification.DISMISSED"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action, or none, fall through and do nothing.
        when (intent.action) {
            ACTION_PHASE -> RestNotifier.onAlarm(context)
            ACTION_EXTEND -> RestNotifier.onExtend(context)
            ACTION_DISMISSED -> RestNotifier.onDismissed(context)
        }
    }
}
