/*
 * Drives the app through Session.play with the same script lines the start reads, then checks the
 * printed transcript for expected fragments in order. Each test covers one job: launch and Back,
 * the privacy screen, watch messages and replies, Health Connect access and export, version checks
 * and transfers against a release folder built by a shell script, the rest notification with its
 * alarms and extension, trial mode, the notification permission and install outcomes. JUnit builds
 * a new instance per test, so each test gets its own Session, and Wearable.Watch.reset runs before
 * every test.
 */
package app.zentenex

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import app.zentenex.restnotification.RestNotificationReceiver
import app.zentenex.restnotification.RestNotifier
import app.zentenex.restnotification.RestPayload
import com.facebook.react.ReactHost
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each job as the start drives it: the launcher, JS calls by name, the watch, the system. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private val session = Session()

  @Before
  fun pairAgain() = Wearable.Watch.reset()

  /** Asserts that the lines print each part, in order. */
  private fun expect(lines: List<String>, vararg parts: String) {
    // Each play launches the app again and prints the start line first, then an echo and the
    // output of every line.
    val printed = session.play(*lines.toTypedArray())
    var from = 0
    for (part in parts) {
      // The search starts where the previous part ended, so parts must appear in order without
      // overlapping. With parts "a" and "b" and the transcript "ba", "a" is found at 1, the search
      // for "b" starts at 2 and fails.
      val at = printed.indexOf(part, from)
      assertTrue("no <$part> after offset $from in:\n$printed", at >= 0)
      from = at + part.length
    }
  }

  private fun release(version: String, code: Int, pkg: String = "app.zentenex.mobile"): String {
    // Creating and deleting a temp file yields an unused path, which the script then fills as the
    // release folder.
    val folder = File.createTempFile("release", "").apply { delete() }.path
    // The relative script path resolves against the working directory, so the tests run from the
    // project root. The script's output is shown through inheritIO, and a non-zero exit fails the
    // test.
    val build = ProcessBuilder("sh", "scripts/watch-release.sh", folder, version, "$code", pkg).inheritIO().start()
    assertEquals(0, build.waitFor())
    return folder
  }

  /** A show call with key k and the titles Rest / Go / Late; times are the payload's timing fields. */
  private fun showLine(times: String, text: String = "", extendLabel: String = "+", extendS: Int = 1) =
    "RestNotification show {\"key\":\"k\",$times,\"titles\":{\"running\":\"Rest\",\"window\":\"Go\",\"over\":\"Late\"},\"text\":\"$text\",\"extendLabel\":\"$extendLabel\",\"extendS\":$extendS}"

  /**
   * Back goes to the default handling, which finishes the activity.
   */
  @Test
  fun appStartsAndBackIsDefault() = expect(listOf("back"),
    "started app.zentenex.mobile: MainActivity hosts \"main\"; modules [FormaWear, RestNotification]", "finishing true")

  @Test
  fun privacyScreenShowsItsText() {
    // Both the Health Connect rationale action and the permission-usage action must resolve to
    // PrivacyActivity.
    for (action in listOf("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE", "android.intent.action.VIEW_PERMISSION_USAGE")) {
      expect(listOf("privacy $action"), "PrivacyActivity: Zente")
    }
  }

  /**
   * A command sent before startObserving, one on another path, the 65536-character one and one
   * sent after stopObserving give no event. Only "go" does, with its node. The reply shows up on
   * the watch as /ft/state.
   */
  @Test
  fun watchCommandsReachJsWhileObservedAndRepliesGoOnState() = expect(listOf(
    "watch /ft/command before", "FormaWear startObserving", "watch /ft/other skipped", "watch /ft/command " + "x".repeat(65536), "watch /ft/command go",
    "FormaWear reply \"watch\", \"{\\\"ok\\\":1}\"", "FormaWear stopObserving", "watch /ft/command after", "watch show"),
    "> FormaWear startObserving", "> watch /ft/other skipped\n> watch /ft/command xx", "x\n> watch /ft/command go\nevent FormaWear.command {\"body\":\"go\",\"node\":\"watch\"}",
    "> FormaWear stopObserving\n", "> watch /ft/command after\n> watch show\nwatch got /ft/state from phone: {\"ok\":1}\n")

  /**
   * The leading & leaves healthAccess pending until the grant line answers it. It reports granted
   * false, yet healthEnabled turns true after that single grant.
   */
  @Test
  fun healthAccessAsksAndEnabledNeedsOneGrant() = expect(listOf(
    "FormaWear healthEnabled", "&FormaWear healthAccess", "grant android.permission.health.WRITE_HEART_RATE", "FormaWear healthEnabled"),
    "= FormaWear.healthEnabled false", "= FormaWear.healthAccess {", "\"granted\":false", "= FormaWear.healthEnabled true")

  /**
   * Export a runs without grants and returns false. For b only samples inside 1000..5000 are kept
   * and 0.5 kcal is written as 500.0 cal. For c, whose only sample lies outside, just the session
   * record is written. For d the missing end rejects with JSONObject's "No value for end".
   */
  @Test
  fun exportHealthWritesWhatIsGrantedAndInside() = expect(listOf(
    "FormaWear exportHealth \"{\\\"start\\\":1000,\\\"end\\\":5000,\\\"id\\\":\\\"a\\\",\\\"samples\\\":[[1000,90]],\\\"kcal\\\":2}\"",
    "grant android.permission.health.WRITE_EXERCISE android.permission.health.WRITE_HEART_RATE android.permission.health.WRITE_TOTAL_CALORIES_BURNED",
    "FormaWear exportHealth \"{\\\"start\\\":1000,\\\"end\\\":5000,\\\"id\\\":\\\"b\\\",\\\"samples\\\":[[999,80],[1000,90],[5000,95],[5001,99]],\\\"kcal\\\":0.5}\"",
    "FormaWear exportHealth \"{\\\"start\\\":1000,\\\"end\\\":5000,\\\"id\\\":\\\"c\\\",\\\"samples\\\":[[5001,99]]}\"",
    "FormaWear exportHealth \"{\\\"start\\\":1000,\\\"id\\\":\\\"d\\\",\\\"samples\\\":[]}\"", "health"),
    "= FormaWear.exportHealth false", "= FormaWear.exportHealth true", "= FormaWear.exportHealth true", "No value for end",
    "health ExerciseSessionRecord wear-session-b\nhealth HeartRateRecord wear-pulse-b [1000:90, 5000:95]\n" +
      "health TotalCaloriesBurnedRecord wear-energy-b 500.0 cal\nhealth ExerciseSessionRecord wear-session-c\n")

  /**
   * The manifests with version "1.4" and with another package, and the missing folder, are each
   * refused through a check that fails with "Check failed.".
   */
  @Test
  fun latestVersionIsReadAndBadManifestsRejected() = expect(listOf(
    "server ${release("1.4.2", 42)}", "FormaWear latestVersion", "server ${release("1.4", 42)}", "FormaWear latestVersion",
    "server ${release("1.4.3", 43, "app.zentenex.other")}", "FormaWear latestVersion", "server /nonexistent", "FormaWear latestVersion"),
    "= FormaWear.latestVersion \"1.4.2\"", "! FormaWear.latestVersion", "Check failed.", "! FormaWear.latestVersion", "Check failed.",
    "! FormaWear.latestVersion", "Check failed.")

  /** The size and hash checks pass; Robolectric cannot read the APK's signers, so the archive step fails. */
  @Test
  fun sendReleaseRunsOneTransferAtATime() {
    // "server hold" stalls serving, so the first, unawaited send stays in download while a second
    // send is refused BUSY. After "go" the first send ends failed, both in transferStatus and in
    // the watch's /ft/transfer item.
    val folder = release("1.4.2", 42)
    expect(listOf("server $folder", "server hold", "&FormaWear sendRelease \"1.4.2\"", "sleep 500", "FormaWear transferStatus",
      "FormaWear sendRelease \"1.4.2\"", "server go", "sleep 1500", "FormaWear transferStatus", "watch show"),
      "= FormaWear.transferStatus {", "\"phase\":\"download\"", "! FormaWear.sendRelease BUSY", "TRANSFER: Required value was null.",
      "= FormaWear.transferStatus {", "\"phase\":\"failed\"", "item /ft/transfer {", "phase=failed")
    val apk = File(folder).listFiles()!!.first { it.name.endsWith(".apk") }
    // One extra byte breaks the size check. Asking for 1.4.1, which the manifest does not list,
    // fails the same way.
    apk.appendBytes(byteArrayOf(0))
    expect(listOf("server $folder", "FormaWear sendRelease \"1.4.2\"", "FormaWear sendRelease \"1.4.1\""),
      "! FormaWear.sendRelease TRANSFER: Check failed.", "! FormaWear.sendRelease TRANSFER: Check failed.")
    // Dropping the extra byte restores the size, while changing byte 100 leaves only the hash
    // check to fail.
    apk.writeBytes(apk.readBytes().copyOf(apk.length().toInt() - 1).also { it[100] = (it[100] + 1).toByte() })
    expect(listOf("server $folder", "FormaWear sendRelease \"1.4.2\""), "! FormaWear.sendRelease TRANSFER: Check failed.")
  }

  @Test
  fun transferStatusMatchesItemsOfTheNewestSend() {
    val app = RuntimeEnvironment.getApplication()
    // Writes data items as the watch would; "time" ties each item to a send.
    fun put(path: String, time: Long, phase: String) = Wearable.getDataClient(app).putDataItem(PutDataMapRequest.create(path).apply {
      dataMap.putLong("time", time)
      dataMap.putString("version", "1.4.2")
      dataMap.putString("phase", phase)
    }.asPutDataRequest())
    expect(listOf("FormaWear transferStatus"), "= FormaWear.transferStatus {}")
    put("/ft/transfer", 100, "download")
    // A transfer item on its own, still in download, is reported as failed.
    expect(listOf("FormaWear transferStatus"), "\"phase\":\"failed\"")
    put("/ft/update", 100, "queued")
    // A received item with an older time (90) does not match the newest send, so the status stays
    // queued.
    put("/ft/received", 90, "")
    expect(listOf("FormaWear transferStatus"), "\"phase\":\"queued\"")
    put("/ft/received", 100, "")
    // A received item with the matching time (100) turns the status to ready.
    expect(listOf("FormaWear transferStatus"), "\"phase\":\"ready\"")
  }

  /** Another package's build pushes its bundled wear.apk; the phone app has no update. */
  @Test
  fun otherBuildsPushTheBundledApk() {
    val app: Application = RuntimeEnvironment.getApplication()
    val bundle = File(app.cacheDir, "assets.zip")
    // A zip with assets/wear.apk is added as an asset path, so the app's assets contain a bundled
    // wear.apk.
    ZipOutputStream(bundle.outputStream()).use { it.putNextEntry(ZipEntry("assets/wear.apk")); it.write("apk".toByteArray()) }
    @Suppress("DEPRECATION")
    app.assets.addAssetPath(bundle.path)
    val other = object : ContextWrapper(app) {
      // Reports another package name, which is the case where update is expected to push the
      // bundled apk.
      override fun getPackageName() = "app.zentenex.other"
    }
    val host = ReactHost(other, emptyList()).apply { start(Robolectric.buildActivity(android.app.Activity::class.java).get(), "main") }
    // update resolves with null and writes the asset, holding the bytes "apk", to /ft/update.
    assertEquals(null, await(host.call("FormaWear", "update", JSONArray())))
    assertEquals("apk", Wearable.Watch.items.getValue("/ft/update").dataMap.getAsset("apk")!!.data!!.decodeToString())
    // Under the app's own package, update is not defined.
    expect(listOf("FormaWear update"), "! FormaWear.update ERR_FUNCTION_NOT_FOUND")
  }

  /**
   * Times are in milliseconds. Each "alarm" line waits for the next scheduled alarm and fires it:
   * running, then window, then over. The tap extends by 30 s and sends onExtend with the key. The
   * swipe hides the notification and leaves no alarm.
   */
  @Test
  fun restNotificationPhasesAlarmExtendSwipeAndHide() = expect(listOf(
    showLine("\"startedAt\":\$now,\"windowAt\":\$now+300,\"windowEndAt\":\$now+600,\"stopAt\":\$now+900", "Squat", "+30 s", 30),
    "notification", "alarm", "notification", "alarm", "notification", "tap +30 s", "notification", "swipe", "notification", "alarm"),
    "notification \"Rest\" \"Squat\"", "actions [+30 s]", "notification \"Go\"", "notification \"Late\"",
    "event RestNotification.onExtend {\"key\":\"k\"}", "notification \"Rest\"", "alarm in 2", "> swipe\n> notification\nno notification",
    "no alarm")

  /**
   * The first payload is already in its window, and windowEndAt + 1 lies 301 ms ahead, which
   * prints as 0 s. After that alarm the title is over and, with no stopAt, no alarm remains. The
   * second payload's only future change is stopAt, and firing it hides the notification.
   */
  @Test
  fun windowEndsByAlarmAndStopHides() = expect(listOf(
    showLine("\"startedAt\":\$now-600,\"windowAt\":\$now-300,\"windowEndAt\":\$now+300"),
    "notification", "alarm", "notification",
    showLine("\"startedAt\":\$now-600,\"windowAt\":\$now-300,\"windowEndAt\":\$now-200,\"stopAt\":\$now+200"),
    "alarm", "notification"),
    "> notification\nnotification \"Go\"", "alarm in 0 s", "> notification\nnotification \"Late\"", "alarm none",
    "> notification\nno notification")

  @Test
  fun windowHoldsFromWindowAtThroughWindowEndAtAndAlarmsSkipWhatIsPast() {
    val payload = RestPayload("k", 0, 100, 200, null, "Rest", "Go", "Late", "", "+", 1)
    // The window includes both of its ends: 100 and 200 are window, 99 is running and 201 is over.
    assertEquals(listOf("running", "window", "window", "over"), listOf(99L, 100L, 200L, 201L).map(payload::phase))
    // nextAlarm takes only times strictly after now: at 100 it moves on to 201, and at 201 nothing
    // is left.
    assertEquals(listOf(100L, 201L, null), listOf(0L, 100L, 201L).map { RestNotifier.nextAlarm(payload, it) })
    assertEquals(300L, RestNotifier.nextAlarm(payload.copy(stopAt = 300), 201))
  }

  @Test
  fun extensionWithoutListenerWaitsForTakeExtension() {
    // Before any extension, takeExtension returns the fallback.
    expect(listOf("RestNotification takeExtension \"none\"", showLine("\"startedAt\":\$now,\"windowAt\":\$now+60000,\"windowEndAt\":\$now+90000", extendS = 5)),
      "= RestNotification.takeExtension \"none\"")
    val app = RuntimeEnvironment.getApplication()
    // This broadcast is sent between plays, and the test expects its key to wait for
    // takeExtension. Idling the main looper delivers it.
    app.sendBroadcast(Intent(app, RestNotificationReceiver::class.java).setAction(RestNotificationReceiver.ACTION_EXTEND))
    shadowOf(Looper.getMainLooper()).idle()
    // The waiting key is handed out once; the second call gets the fallback again.
    expect(listOf("RestNotification takeExtension \"none\"", "RestNotification takeExtension \"none\""),
      "= RestNotification.takeExtension \"k\"", "= RestNotification.takeExtension \"none\"")
  }

  @Test
  fun trialModeIsStored() = expect(listOf("RestNotification getTrialMode", "RestNotification setTrialMode \"pro\"", "RestNotification getTrialMode"),
    "= RestNotification.getTrialMode null", "= RestNotification.getTrialMode \"pro\"")

  @Test
  fun notificationPermissionIsReadAndRequested() = expect(listOf(
    "RestNotification getPermission", "&RestNotification requestPermission", "grant android.permission.POST_NOTIFICATIONS", "RestNotification getPermission"),
    "= RestNotification.getPermission {", "\"granted\":false", "= RestNotification.requestPermission {", "\"granted\":true",
    "= RestNotification.getPermission {", "\"granted\":true")

  @Test
  fun installOutcomesReachTheListener() = expect(listOf("install -1", "install 0", "install 3 stop", "install 1 boom"),
    "install listener: pending-user", "started activity android.content.pm.action.CONFIRM_INSTALL", "install listener: success",
    "install listener: cancelled stop", "install listener: failed status 1: boom")
}
