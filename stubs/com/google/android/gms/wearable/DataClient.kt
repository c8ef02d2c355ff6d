/* Stand-in for the Data Layer's DataClient and data items (see Wearable.kt): items kept per path. */
package com.google.android.gms.wearable

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class Asset private constructor(val data: ByteArray) {
  companion object {
    @JvmStatic fun createFromBytes(bytes: ByteArray) = Asset(bytes.copyOf())
  }
}

class DataMap(private val values: MutableMap<String, Any> = HashMap()) {
  fun putLong(key: String, value: Long) {
    values[key] = value
  }

  fun putString(key: String, value: String?) {
    if (value == null) values.remove(key) else values[key] = value
  }

  fun putAsset(key: String, value: Asset) {
    values[key] = value
  }

  fun getLong(key: String) = values[key] as? Long ?: 0L

  fun getString(key: String) = values[key] as? String

  fun getAsset(key: String) = values[key] as? Asset

  fun copy() = DataMap(HashMap(values))

  override fun toString() = values.mapValues { (_, v) -> if (v is Asset) "<asset ${v.data.size} bytes>" else v }.toString()
}

class PutDataRequest(val path: String, val dataMap: DataMap) {
  var urgent = false
    private set

  fun setUrgent() = apply { urgent = true }
}

class PutDataMapRequest private constructor(val path: String) {
  val dataMap = DataMap()

  fun asPutDataRequest() = PutDataRequest(path, dataMap.copy())

  companion object {
    @JvmStatic fun create(path: String) = PutDataMapRequest(path)
  }
}

class DataItem(val uri: Uri, val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
  companion object {
    @JvmStatic fun fromDataItem(item: DataItem) = DataMapItem(item.dataMap)
  }
}

class DataItemBuffer(private val items: List<DataItem>) : Iterable<DataItem> {
  override fun iterator() = items.iterator()

  /** Nothing is held open here. */
  fun release() {}
}

class DataClient internal constructor() {
  internal val items = ConcurrentHashMap<String, DataItem>()

  fun putDataItem(request: PutDataRequest): Task<DataItem> {
    // The authority is always "phone" here; in the real Data Layer it is the id of the node that
    // put the item.
    val uri = Uri.Builder().scheme("wear").authority("phone").path(request.path).build()
    // The returned task is already complete when this returns, where Play services completes it
    // later.
    return Tasks.forResult(DataItem(uri, request.dataMap).also { items[request.path] = it })
  }

  val dataItems: Task<DataItemBuffer> get() = Tasks.forResult(DataItemBuffer(items.values.toList()))
}
