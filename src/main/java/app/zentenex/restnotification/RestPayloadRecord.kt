/*
 * Receives the rest payload from JavaScript as an Expo record with nested titles. toPayload
 * flattens it into a RestPayload.
 */
package app.zentenex.restnotification

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Payload с JS-стороны. Числа приходят как double и режутся в Long в toPayload.
 */
class RestPayloadRecord : Record {
    @Field
    val key: String = ""

    @Field
    var startedAt: Double = 0.0
        private set

    @Field
    var windowAt: Double = 0.0
        private set

    @Field
    var windowEndAt: Double = 0.0
        private set

    @Field
    var stopAt: Double? = null
        private set

    @Field
    val titles: RestTitles = RestTitles()

    @Field
    val text: String = ""

    @Field
    val extendLabel: String = "+30 с"

    /**
     * The 30-second default matches the default extend label.
     */
    @Field
    val extendS: Int = 30

    /**
     * toLong drops fractional milliseconds, so 1234.9 becomes 1234. The three nested titles map
     * onto separate title fields.
     */
    internal fun toPayload() = RestPayload(
        key = key,
        startedAt = startedAt.toLong(),
        windowAt = windowAt.toLong(),
        windowEndAt = windowEndAt.toLong(),
        stopAt = stopAt?.toLong(),
        titleRunning = titles.running,
        titleWindow = titles.window,
        titleOver = titles.over,
        text = text,
        extendLabel = extendLabel,
        extendS = extendS,
    )
}
