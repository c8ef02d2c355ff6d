/*
 * Stand-in for the Health Connect service (not here): a HealthConnectManager that keeps the
 * records it is given and answers each insert on the caller's executor. The start and the tests
 * install it as the "healthconnect" system service.
 */
package android.health.connect

import android.content.Context
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.util.concurrent.Executor

class HealthConnectStandIn(context: Context) : HealthConnectManager(context, IHealthConnectService.Stub.asInterface(null)) {
  val records = ArrayList<Record>()

  override fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
    synchronized(this.records) { this.records.addAll(records) }
    executor.execute { callback.onResult(InsertRecordsResponse(records)) }
  }
}
