/*
 * Converts a rest timer's millisecond timestamps into a three-segment bar counted in whole
 * seconds. The third segment repeats the window length as the overdue stretch. Colours follow the
 * phase index that current derives.
 */
package app.zentenex.restnotification

/**
 * Сегментированный прогресс окна отдыха. Три сегмента: отдых → окно → просрочка (длиной с окно).
 *
 * 1 единица геометрии = 1 секунда.
 */
object RestBar {

    const val BLUE = 0xFF3A5A99.toInt() // отдых
    const val TEAL = 0xFF0A7A80.toInt() // окно
    const val ORANGE = 0xFFE07B00.toInt() // просрочка
    const val GREY = 0xFF8A8F98.toInt() // ещё не пройдено

    /** Весь таймер: отдых + окно + просрочка (окно). */
    data class Geometry(val segments: List<Int>, val progress: Int) {
        val max: Int get() = segments.sum()
    }

    fun geometry(startedAt: Long, windowAt: Long, windowEndAt: Long, now: Long): Geometry {
        // Integer division drops sub-second remainders, and the floor of 1 keeps every segment
        // non-empty even when timestamps coincide or run backwards.
        val runningS = ((windowAt - startedAt) / 1000).toInt().coerceAtLeast(1)
        val windowS = ((windowEndAt - windowAt) / 1000).toInt().coerceAtLeast(1)
        // Example: start 0, window at 90000, end 120000 and now 130000 give segments [90, 30, 30]
        // and progress 130. A now before start clamps to 0.
        val progress = ((now - startedAt) / 1000).toInt().coerceIn(0, runningS + windowS + windowS)
        return Geometry(listOf(runningS, windowS, windowS), progress)
    }

    /** 0 = running, 1 = window, 2 = over. */
    fun current(phase: String) = when (phase) {
        RestPayload.PHASE_RUNNING -> 0
        RestPayload.PHASE_WINDOW -> 1
        else -> 2
    }

    fun phaseColor(phase: String) = listOf(BLUE, TEAL, ORANGE)[current(phase)]

    /** Завершённые и текущие сегменты — цвет фазы; будущие — серый. */
    fun colors(phase: String): List<Int> {
        val c = current(phase)
        // In the window phase this yields [TEAL, TEAL, GREY].
        return List(3) { i -> if (i <= c) phaseColor(phase) else GREY }
    }
}
