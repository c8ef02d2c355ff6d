/*
 * Stand-in for Play services' Wearable Data Layer (Play services and a paired watch are not here):
 * an in-process layer with one stand-in watch node. Messages to the watch are recorded, messages
 * from it reach the registered listeners, and data items are kept per path, a later put replacing
 * the earlier. Tasks are the served play-services-tasks ones.
 */
package com.google.android.gms.wearable

import android.content.Context

object Wearable {
  private val messageClient = MessageClient()
  private val dataClient = DataClient()

  @JvmStatic fun getMessageClient(context: Context) = messageClient

  @JvmStatic fun getDataClient(context: Context) = dataClient

  /** The paired watch as the start and the tests drive it. */
  object Watch {
    const val NODE = "watch"
    val received = ArrayList<MessageEvent>()
    val items get() = dataClient.items

    /** The watch sends a message to the phone. */
    fun send(path: String, data: ByteArray) {
      messageClient.listeners.toList().forEach { it.onMessageReceived(MessageEvent(path, data, NODE)) }
    }

    /** The watch confirms it got the newest /ft/update, as its /ft/received item; false if none came. */
    fun confirm(): Boolean {
      val update = dataClient.items["/ft/update"]?.dataMap ?: return false
      dataClient.putDataItem(PutDataMapRequest.create("/ft/received").apply {
        dataMap.putLong("time", update.getLong("time"))
        dataMap.putString("version", update.getString("version"))
      }.asPutDataRequest())
      return true
    }

    /** Unpairs and pairs again: no listeners, items or received messages. */
    fun reset() {
      received.clear()
      messageClient.listeners.clear()
      dataClient.items.clear()
    }
  }
}
