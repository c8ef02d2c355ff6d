/*
 * Holds the per-phase notification titles that RestPayloadRecord nests under titles.
 */
package app.zentenex.restnotification

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RestTitles : Record {
    @Field
    val running: String = ""

    @Field
    val window: String = ""

    @Field
    val over: String = ""
}
