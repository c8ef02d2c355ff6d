/*
 * Posts the ongoing rest notification from a kept RestPayload and moves it through its phases with
 * an alarm at the next phase change. The extend button shifts the window and hands the payload's
 * key to the live module, or keeps it for takeExtension. The trial mode is a stored value only.
 */
package app.zentenex.restnotification

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Уведомление отдыха: фаза, прогресс из трёх сегментов, кнопка продления и будильник смены фазы.
 */
object RestNotifier {

    /**
     * One preference file holds all three entries below: the stored payload JSON, the key of an
     * extension nobody received yet, and the trial mode.
     */
    private const val PREFS = "rest_notification"
    private const val KEY_PAYLOAD = "payload"
    private const val KEY_WAITING = "waitingExtension"
    private const val KEY_TRIAL = "trialMode"
    /**
     * The channel is created again on every post with low importance. Recreating an existing
     * channel id leaves its settings as they are.
     */
    private const val CHANNEL = "rest"
    /**
     * A single fixed id, so each post replaces the previous rest notification instead of adding
     * another.
     */
    private const val NOTIFICATION_ID = 1

    /** Set by the live module; takes the key of an extended payload. */
    @Volatile var onExtend: ((String) -> Unit)? = null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun alarms(context: Context) = checkNotNull(context.getSystemService(AlarmManager::class.java))

    /**
     * Reads back what show stored. After hide removes the entry this yields null, and onAlarm and
     * onExtend stop there.
     */
    private fun payload(context: Context) = RestPayload.fromJson(prefs(context).getString(KEY_PAYLOAD, null))

    /**
     * Request codes 0, 1 and 2 together with the actions keep the phase alarm, the extend button
     * and the delete intent apart. FLAG_UPDATE_CURRENT lets arm and hide refer to the same alarm
     * PendingIntent across reposts.
     */
    private fun broadcast(context: Context, action: String, code: Int) = PendingIntent.getBroadcast(
        context, code,
        Intent(context, RestNotificationReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Stores the payload before posting, because the alarm, extend and dismiss broadcasts carry no
     * payload and read this stored copy back later.
     */
    fun show(context: Context, payload: RestPayload) {
        prefs(context).edit().putString(KEY_PAYLOAD, payload.toJson()).apply()
        post(context, payload)
    }

    /**
     * Everything shown is derived from one clock reading. The phase picks the title, RestBar turns
     * the four timestamps into segment lengths and a progress value, and colors(phase) is indexed
     * per segment, so it needs at least as many entries as geometry.segments.
     */
    private fun post(context: Context, payload: RestPayload) {
        val now = System.currentTimeMillis()
        val phase = payload.phase(now)
        val geometry = RestBar.geometry(payload.startedAt, payload.windowAt, payload.windowEndAt, now)
        val colors = RestBar.colors(phase)
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Отдых", NotificationManager.IMPORTANCE_LOW))
        // Every phase other than running and window, over included, shows titleOver.
        val title = when (phase) {
            RestPayload.PHASE_RUNNING -> payload.titleRunning
            RestPayload.PHASE_WINDOW -> payload.titleWindow
            else -> payload.titleOver
        }
        val style = NotificationCompat.ProgressStyle()
            .setProgressSegments(geometry.segments.mapIndexed { i, length ->
                NotificationCompat.ProgressStyle.Segment(length).setColor(colors[i])
            })
            .setProgress(geometry.progress)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText(payload.text)
            .setStyle(style)
            .setColor(RestBar.phaseColor(phase))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, payload.extendLabel, broadcast(context, RestNotificationReceiver.ACTION_EXTEND, 1))
            .setDeleteIntent(broadcast(context, RestNotificationReceiver.ACTION_DISMISSED, 2))
            .build()
        // The repost uses the same now as the displayed phase, so the alarm armed next is the
        // change right after what is on screen.
        manager.notify(NOTIFICATION_ID, notification)
        arm(context, payload, now)
    }

    /** The next phase change still ahead: window opens, window ends (just after windowEndAt), stop. */
    internal fun nextAlarm(payload: RestPayload, now: Long): Long? =
        listOfNotNull(payload.windowAt, payload.windowEndAt + 1, payload.stopAt).filter { it > now }.minOrNull()

    /**
     * Each post re-arms, replacing the earlier phase alarm through the shared request code 0.
     */
    private fun arm(context: Context, payload: RestPayload, now: Long) {
        val alarms = alarms(context)
        val intent = broadcast(context, RestNotificationReceiver.ACTION_PHASE, 0)
        // With no change ahead, any pending phase alarm is cancelled; the elvis returns cancel's
        // Unit.
        val at = nextAlarm(payload, now) ?: return alarms.cancel(intent)
        // Before Android 12 exact alarms need no permission; from S on, a missing permission falls
        // back to an inexact alarm that may fire late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        } else {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
        }
    }

    fun hide(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        alarms(context).cancel(broadcast(context, RestNotificationReceiver.ACTION_PHASE, 0))
        prefs(context).edit().remove(KEY_PAYLOAD).apply()
    }

    /**
     * Worked example with windowAt 100, windowEndAt 200 and no stopAt: the alarm at 100 posts the
     * window title and arms 201; at 201 it posts the over title and nextAlarm is null, so the
     * alarm is cancelled.
     */
    fun onAlarm(context: Context) {
        val payload = payload(context) ?: return
        val stopAt = payload.stopAt
        if (stopAt != null && System.currentTimeMillis() >= stopAt) hide(context) else post(context, payload)
    }

    fun onExtend(context: Context) {
        // The new payload is built with the kept payload's own extendS. show then stores it,
        // reposts it and re-arms the alarm.
        val payload = payload(context)?.let { it.extended(it.extendS) } ?: return
        show(context, payload)
        // The volatile field is read once, so the null check and the call see the same listener.
        val callback = onExtend
        if (callback != null) {
            callback(payload.key)
        } else {
            // With no listener the key waits here. A second extension before takeExtension
            // overwrites it.
            prefs(context).edit().putString(KEY_WAITING, payload.key).apply()
        }
    }

    /** The key of an extension made while no module listened, once; else the fallback. */
    fun takeExtension(context: Context, fallback: String): String {
        val key = prefs(context).getString(KEY_WAITING, null) ?: return fallback
        // Removing the key makes it a one-time hand-off; the next call gets the fallback.
        prefs(context).edit().remove(KEY_WAITING).apply()
        return key
    }

    /**
     * Swiping the notification away ends it the same way hide does: the alarm is cancelled and the
     * payload removed.
     */
    fun onDismissed(context: Context) = hide(context)

    /**
     * Null until setTrialMode has stored a value.
     */
    fun trialMode(context: Context): String? = prefs(context).getString(KEY_TRIAL, null)

    fun setTrialMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_TRIAL, mode).apply()
    }
}
