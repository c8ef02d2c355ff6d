/* Stand-in for the Data Layer's MessageClient (see Wearable.kt): messages to and from the watch node. */
package com.google.android.gms.wearable

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArraySet

class MessageEvent(val path: String, val data: ByteArray, val sourceNodeId: String)

class MessageClient internal constructor() {
  fun interface OnMessageReceivedListener {
    fun onMessageReceived(event: MessageEvent)
  }

  internal val listeners = CopyOnWriteArraySet<OnMessageReceivedListener>()

  fun addListener(listener: OnMessageReceivedListener): Task<Void?> = Tasks.forResult<Void?>(null).also { listeners.add(listener) }

  fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = Tasks.forResult(listeners.remove(listener))

  fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
    if (nodeId != Wearable.Watch.NODE) return Tasks.forException(IllegalStateException("Node $nodeId is not connected"))
    synchronized(Wearable.Watch.received) { Wearable.Watch.received.add(MessageEvent(path, data, nodeId)) }
    // The result is the count of messages recorded so far, where Play services gives a request id.
    return Tasks.forResult(Wearable.Watch.received.size)
  }
}
