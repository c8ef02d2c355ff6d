/*
 * Sends a version's APK to paired Wear devices through the Wearable Data Layer and reports how far
 * the handoff has got. Every data item from one send carries the same time and version. Progress
 * goes on /ft/transfer and the APK goes as an asset on /ft/update. status rebuilds a phase from
 * those items, or returns the in-memory download snapshot while one exists.
 */
package app.zentenex.bridge

import android.content.Context
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A two-phase update handoff. The phone reports where it is (`download` → `queued`)
 * on `/ft/transfer`, and a `/ft/received` item for the same send marks it `ready`.
 */
internal object WearTransfer {
  /**
   * Read by status to tell a send still in progress from a failed one; send clears it on every
   * exit.
   */
  val running = AtomicBoolean(false)

  @Volatile private var download: Map<String, Any>? = null

  fun send(context: Context, version: String) {
    val client = Wearable.getDataClient(context)
    // This time, together with the version, is what status uses to match items across paths to one
    // send.
    val time = System.currentTimeMillis()
    var lastSent = -1L

    fun item(path: String, phase: String, received: Long = 0, size: Long = 0) =
      PutDataMapRequest.create(path).apply {
        dataMap.putLong("time", time)
        dataMap.putString("version", version)
        dataMap.putString("phase", phase)
        dataMap.putLong("received", received)
        dataMap.putLong("size", size)
      }

    // The returned task is not awaited, so a failed progress or marker write goes unnoticed.
    fun put(path: String, phase: String, received: Long = 0, size: Long = 0) {
      client.putDataItem(
        item(path, phase, received, size).asPutDataRequest().setUrgent()
      )
    }

    // Progress is signalled at most once a second, plus once when complete.
    val onProgress = { received: Long, size: Long ->
      download = mapOf(
        "phase" to "download",
        "version" to version,
        "time" to time,
        "received" to received,
        "size" to size
      )

      val now = SystemClock.elapsedRealtime()

      if (lastSent < 0 || now - lastSent >= 1_000 || received == size) {
        // The first call always posts; later calls post only after 1000 ms since the last post, or
        // when the download completes, though download is refreshed on every call.
        put("/ft/transfer", "download", received, size)
        lastSent = now
      }
    }

    try {
      val bytes = downloadWear(context, version, onProgress)

      val artifact = item("/ft/update", "queued").apply {
        dataMap.putAsset("apk", Asset.createFromBytes(bytes))
      }.asPutDataRequest().setUrgent()

      // Blocks for up to 90 seconds; a timeout throws and reaches the failed branch.
      Tasks.await(
        client.putDataItem(artifact),
        90,
        TimeUnit.SECONDS
      )

      put("/ft/transfer", "queued")
    } catch (e: Exception) {
      put("/ft/transfer", "failed")
      throw e
    } finally {
      download = null
      running.set(false)
    }
  }

  /**
   * A download in progress is reported before the DataItem buffer is read.
   */
  fun status(context: Context): Map<String, Any> {
    download?.let { return it }

    val buffer = Tasks.await(
      Wearable.getDataClient(context).dataItems,
      5,
      TimeUnit.SECONDS
    )

    try {
      val entries = buffer
        .filter {
          it.uri.path in setOf("/ft/update", "/ft/transfer", "/ft/received")
        }
        .map { it.uri.path to DataMapItem.fromDataItem(it).dataMap }

      // The newest send is picked by time among update and transfer items; received items only
      // confirm it.
      val current = entries
        .filter { it.first != "/ft/received" }
        .maxByOrNull { it.second.getLong("time") }

      // No matching items, or a missing version, yields an empty map.
      val time = current?.second?.getLong("time") ?: return emptyMap()
      val version = current.second.getString("version") ?: return emptyMap()
      // For example, items at time 100 for version 2 on /ft/transfer and /ft/received give ready,
      // while a /ft/received at time 90 is ignored.
      val phases = entries
        .filter {
          it.second.getLong("time") == time &&
            it.second.getString("version") == version
        }
        .map { it.first }

      return mapOf(
        "phase" to when {
          "/ft/received" in phases -> "ready"
          "/ft/update" in phases -> "queued"

          // No artifact yet: still downloading only while a send is running.
          running.get() -> "download"

          else -> "failed"
        },
        "version" to version,
        "time" to time
      )
    } finally {
      // Runs on the early returns above too, since they sit inside the try.
      buffer.release()
    }
  }
}
