/*
 * Converts a JSON workout session from the watch into Health Connect records and inserts them in
 * one call. It settles the Expo promise with true after the insert, with false when nothing was
 * writable, or rejects it with code "HEALTH". Each of the three record types is built only if its
 * matching write permission is granted, so the result depends on which permissions the user
 * allowed. Every record gets a client id built from its kind and the session id, so one session
 * always maps to the same ids.
 */
package app.zentenex.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Metadata
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.health.connect.datatypes.units.Energy
import android.os.OutcomeReceiver
import expo.modules.kotlin.Promise
import java.time.Instant
import org.json.JSONObject

// Запись тренировки с часов в Health Connect.

val writes =
  listOf("WRITE_EXERCISE", "WRITE_HEART_RATE", "WRITE_TOTAL_CALORIES_BURNED").map {
    "android.permission.health.$it"
  }.toTypedArray()

// clientRecordId строится из вида записи и id сеанса.
private fun exportSessionMeta(id: String, kind: String) =
  Metadata.Builder()
    .setClientRecordId("wear-$kind-$id")
    .setRecordingMethod(Metadata.RECORDING_METHOD_ACTIVELY_RECORDED)
    .build()

/**
 * Expects start and end in epoch millis, a string id, a samples array of [timeMillis, bpm] pairs
 * and an optional kcal. A missing required key throws JSONException before any record is built.
 */
fun exportSession(context: Context, text: String, promise: Promise) {
  val session = JSONObject(text)
  val start = Instant.ofEpochMilli(session.getLong("start"))
  val end = Instant.ofEpochMilli(session.getLong("end"))
  val id = session.getString("id")
  val records = ArrayList<Record>()
  // The indexes into writes follow its order: 0 is exercise, 1 is heart rate and 2 is calories.
  if (context.checkSelfPermission(writes[0]) == PackageManager.PERMISSION_GRANTED) {
    records.add(
      ExerciseSessionRecord.Builder(exportSessionMeta(id, "session"), start, end, 45)
        .setTitle("ZenteNex")
        .build()
    )
  }
  val samples = session.getJSONArray("samples")
  if (context.checkSelfPermission(writes[1]) == PackageManager.PERMISSION_GRANTED && samples.length() > 0) {
    val trainingSamples = ArrayList<HeartRateRecord.HeartRateSample>()
    for (i in 0 until samples.length()) {
      val sample = samples.getJSONArray(i)
      val time = Instant.ofEpochMilli(sample.getLong(0))
      // Only samples inside the closed range [start, end] are kept. For example, with start 1000
      // and end 5000, a sample at 5001 is dropped.
      if (time !in start..end) continue
      trainingSamples.add(HeartRateRecord.HeartRateSample(sample.getLong(1), time))
    }
    // If every sample falls outside the session, no heart-rate record is written, even with
    // permission.
    if (trainingSamples.isNotEmpty()) {
      records.add(HeartRateRecord.Builder(exportSessionMeta(id, "pulse"), start, end, trainingSamples).build())
    }
  }
  // kcal is in kilocalories, while Energy.fromCalories takes calories, hence the ×1000: 350 kcal
  // becomes 350000. A missing or non-positive value skips this record.
  val kcal = session.optDouble("kcal", 0.0)
  if (context.checkSelfPermission(writes[2]) == PackageManager.PERMISSION_GRANTED && kcal > 0) {
    records.add(
      TotalCaloriesBurnedRecord.Builder(exportSessionMeta(id, "energy"), start, end, Energy.fromCalories(kcal * 1000))
        .build()
    )
  }
  // Resolving false tells the caller nothing was written, either because no permission was granted
  // or because there was no usable data.
  if (records.isEmpty()) return promise.resolve(false)
  // checkNotNull throws if the Health Connect service is unavailable. The outcome callbacks run on
  // the main executor.
  checkNotNull(context.getSystemService(HealthConnectManager::class.java)).insertRecords(records, context.mainExecutor, object : OutcomeReceiver<InsertRecordsResponse, HealthConnectException> {
    override fun onResult(response: InsertRecordsResponse) = promise.resolve(true)
    override fun onError(error: HealthConnectException) = promise.reject("HEALTH", error.message, error)
  })
}
