/*
 * Carries every value the rest notification needs and round-trips it through one JSON string.
 * phase compares a clock value with windowAt and windowEndAt. extended returns a shifted copy for
 * the extend action. toJson and fromJson save and restore all fields, and fromJson returns null on
 * any failure.
 */
package app.zentenex.restnotification

import org.json.JSONObject

/**
 * Всё, что нужно для постройки уведомления, в одном JSON-тексте.
 *
 * Тайминги — абсолютные эпохи в мс.
 */
data class RestPayload(
    val key: String,
    val startedAt: Long,
    val windowAt: Long,
    val windowEndAt: Long,
    val stopAt: Long?,
    val titleRunning: String,
    val titleWindow: String,
    val titleOver: String,
    val text: String,
    val extendLabel: String,
    val extendS: Int,
) {
    /** Фаза по часам; сам момент windowEndAt ещё относится к окну. */
    fun phase(now: Long): String = when {
        // At exactly windowAt the phase is already window, so running covers only times strictly
        // before it.
        now < windowAt -> PHASE_RUNNING
        now > windowEndAt -> PHASE_OVER
        else -> PHASE_WINDOW
    }

    /** Сдвигает окно (windowAt/windowEndAt) и stopAt, если он задан, на `seconds` секунд. */
    fun extended(seconds: Int): RestPayload {
        // The Long literal keeps the multiplication in Long. startedAt stays fixed, so the running
        // segment grows by the same amount.
        val ms = seconds * 1000L
        return copy(windowAt = windowAt + ms, windowEndAt = windowEndAt + ms, stopAt = stopAt?.plus(ms))
    }

    fun toJson(): String = JSONObject()
        .put("key", key)
        .put("startedAt", startedAt)
        .put("windowAt", windowAt)
        .put("windowEndAt", windowEndAt)
        .put("stopAt", stopAt ?: JSONObject.NULL)
        .put("titleRunning", titleRunning)
        .put("titleWindow", titleWindow)
        .put("titleOver", titleOver)
        .put("text", text)
        .put("extendLabel", extendLabel)
        .put("extendS", extendS)
        .toString()

    companion object {
        const val PHASE_RUNNING = "running"
        const val PHASE_WINDOW = "window"
        const val PHASE_OVER = "over"

        fun fromJson(raw: String?): RestPayload? {
            if (raw == null) return null
            // Malformed JSON, a missing key or a non-numeric timing throws inside this block and
            // ends as a null result.
            return try {
                val o = JSONObject(raw)
                RestPayload(
                    key = o.getString("key"),
                    startedAt = o.getLong("startedAt"),
                    windowAt = o.getLong("windowAt"),
                    windowEndAt = o.getLong("windowEndAt"),
                    stopAt = if (o.isNull("stopAt")) null else o.getLong("stopAt"),
                    titleRunning = o.getString("titleRunning"),
                    titleWindow = o.getString("titleWindow"),
                    titleOver = o.getString("titleOver"),
                    text = o.getString("text"),
                    extendLabel = o.getString("extendLabel"),
                    extendS = o.getInt("extendS"),
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
