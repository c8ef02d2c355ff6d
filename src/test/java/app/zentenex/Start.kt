/*
 * Starts the app under Robolectric (the Android host here) the way the launcher does, then stands
 * in for the JS bundle: it reads calls, one a line, from the file named by -Dcalls or from stdin,
 * calls the Expo modules through the React host stand-in and prints results, rejections and
 * events. Other lines drive the user, the watch and the system; see README.md.
 */
package app.zentenex

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.health.connect.HealthConnectStandIn
import android.health.connect.datatypes.HeartRateRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.TotalCaloriesBurnedRecord
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import app.zentenex.apkinstaller.ApkInstallReceiver
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.google.android.gms.wearable.Wearable
import java.io.File
import java.util.concurrent.CompletableFuture
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import releaseserver.ReleaseServer

fun main() {
  // Running Session through JUnitCore lets the Robolectric runner set up the Android environment.
  // The exit code is 0 only when every test passed.
  val result = JUnitCore().run(Session::class.java)
  result.failures.forEach { println(it.trace) }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

/** Installs the Health Connect stand-in as the system service. */
fun installHealth(app: Application) = HealthConnectStandIn(app).also {
  Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("healthconnect", it)
}

/** Launches the app from its launcher intent; the activity hosts the main component. */
fun launch(app: Application): Activity {
  // The launch intent comes from the package manager; checkNotNull stops the run if the app has no
  // launcher activity.
  val intent = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
  @Suppress("UNCHECKED_CAST")
  val type = Class.forName(intent.component!!.className) as Class<Activity>
  return Robolectric.buildActivity(type, intent).setup().get()
}

/** Waits for a call to settle, letting the main thread run meanwhile. */
fun <T> await(future: CompletableFuture<T>): T {
  // A deadline of 120 s. Idling the main looper every 5 ms lets work that calls post to the main
  // thread run. On timeout getNow gives null, while a future that failed makes getNow throw.
  val end = System.nanoTime() + 120_000_000_000
  while (!future.isDone && System.nanoTime() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  return future.getNow(null)
}

/**
 * A top-level value, so one release server is kept across lines and sessions in the same process.
 */
private var releaseServer: ReleaseServer? = null

/**
 * Examples: "pro" prints as "pro" quoted in JSON, a Map or a Bundle prints as a JSON object, and
 * null prints as null.
 */
fun show(value: Any?): String = when (value) {
  is Bundle -> JSONObject(value.keySet().associateWith { value.get(it) }).toString()
  is Map<*, *> -> JSONObject(value).toString()
  is String -> JSONObject.quote(value)
  else -> value.toString()
}

@RunWith(RobolectricTestRunner::class)
class Session {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val health = installHealth(app)
  private lateinit var activity: Activity
  private lateinit var host: ReactHost
  /**
   * Futures of calls started with &, which are not awaited; the grant and deny handling waits on
   * them.
   */
  private val calls = mutableListOf<CompletableFuture<Any?>>()

  @Test
  fun run() {
    // An empty or unset calls property means the lines come from stdin.
    val input = System.getProperty("calls").orEmpty().let { if (it.isEmpty()) System.`in`.bufferedReader() else File(it).bufferedReader() }
    run(input.lineSequence())
  }

  /** Runs the lines as the start does and returns what it printed. */
  fun play(vararg lines: String): String {
    val printed = java.io.ByteArrayOutputStream()
    val console = System.out
    // Output is captured for the return value; finally restores the console even when run throws.
    System.setOut(java.io.PrintStream(printed, true))
    try {
      run(lines.asSequence())
    } finally {
      System.setOut(console)
    }
    return printed.toString()
  }

  private fun run(lines: Sequence<String>) {
    // The listener is set before launch, so an install outcome that arrives early is still
    // printed.
    ApkInstallReceiver.listener = { outcome, message -> println("install listener: $outcome ${message ?: ""}") }
    activity = launch(app)
    host = (app as ReactApplication).reactHost
    host.onEvent = { module, name, body -> println("event $module.$name ${show(body)}") }
    println("started ${app.packageName}: ${activity.javaClass.simpleName} hosts \"${host.component}\"; modules ${host.modules.keys}")
    // Blank lines and lines starting with # are skipped. A line that throws prints "! " and its
    // exception, and the lines after it still run.
    lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
      println("> $it")
      try {
        line(it)
      } catch (error: Exception) {
        println("! $error")
      }
    }
    // This last idle lets pending main-thread work finish before the host is destroyed.
    shadowOf(Looper.getMainLooper()).idle()
    host.destroy()
  }

  private fun line(text: String) {
    val now = System.currentTimeMillis()
    // With now = 1000, "$now+300" becomes "1300" and "$now-600" becomes "400". The limit of 3
    // keeps the spaces in the third part, where call arguments go.
    val parts = text.replace(Regex("""\${'$'}now([+-]\d+)?""")) { (now + (it.groupValues[1].toLongOrNull() ?: 0)).toString() }
      .removePrefix("&").trim().split(" ", limit = 3)
    // rest is everything after the first word, such as the permission list or the tap title.
    val rest = parts.drop(1).joinToString(" ")
    when (parts[0]) {
      in host.modules.keys -> call(parts[0], parts[1], parts.getOrElse(2) { "" }, !text.startsWith("&"))
      "watch" -> when (parts[1]) {
        "show" -> {
          // Messages come first, then data items sorted by path, so the output does not depend on
          // map order.
          Wearable.Watch.received.forEach { println("watch got ${it.path} from phone: ${it.data.decodeToString()}") }
          Wearable.Watch.items.toSortedMap().forEach { (path, item) -> println("item $path ${item.dataMap}") }
        }
        "received" -> println(if (Wearable.Watch.confirm()) "watch confirmed" else "no /ft/update to confirm")
        else -> Wearable.Watch.send(parts[1], parts.getOrElse(2) { "" }.toByteArray())
      }
      "grant", "deny" -> {
        // Grants or denials change the shadow's permission state before the pending request is
        // answered.
        val permissions = rest.split(" ").toTypedArray()
        if (parts[0] == "grant") shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val end = System.nanoTime() + 5_000_000_000
        // Waits up to 5 s while some unawaited call is still open and the activity has made no
        // request yet, because askForPermissions posts requestPermissions to the main looper.
        while (calls.any { !it.isDone } && shadowOf(activity).lastRequestedPermission == null && System.nanoTime() < end) {
          shadowOf(Looper.getMainLooper()).idle()
          Thread.sleep(5)
        }
        // Answers the request with the current permission state, which the stub activity passes on
        // to the host.
        shadowOf(activity).lastRequestedPermission?.let { request ->
          val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
          activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
      }
      "health" -> synchronized(health.records) { health.records.forEach { println("health ${describe(it)}") } }
      "notification" -> notification()
      "tap" -> posted()?.actions?.first { it.title == rest }?.actionIntent?.send()
      "swipe" -> posted()?.deleteIntent?.send()
      "alarm" -> {
        // Only the earliest scheduled alarm is fired per line.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        if (alarm == null) println("no alarm") else {
          // Sleeps until the trigger time, measured from this line's now, so the receiver sees the
          // clock past it and does not fire early.
          Thread.sleep(maxOf(0, alarm.triggerAtMs - now))
          alarm.operation!!.send()
        }
      }
      "install" -> {
        val status = parts[1].toInt()
        // Fakes the installer's status broadcast; STATUS_PENDING_USER_ACTION also carries a
        // confirm intent for the receiver to start.
        app.sendBroadcast(Intent(app, ApkInstallReceiver::class.java)
          .putExtra(PackageInstaller.EXTRA_STATUS, status)
          .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, parts.getOrNull(2))
          .apply { if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) })
        shadowOf(Looper.getMainLooper()).idle()
        // Prints the activity the receiver started, if it started one.
        shadowOf(app).nextStartedActivity?.let { println("started activity ${it.action}") }
      }
      "privacy" -> {
        val intent = Intent(rest).setPackage(app.packageName)
        // MATCH_ALL also resolves components that are not enabled by default; targetActivity is
        // the target when the entry is an alias.
        val info = checkNotNull(app.packageManager.resolveActivity(intent, PackageManager.MATCH_ALL)).activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.targetActivity ?: info.name) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup().get()
        // The screen's content view is expected to be a single TextView.
        println("${type.simpleName}: " + (shadowOf(screen).contentView as TextView).text)
      }
      "server" -> if (rest == "hold" || rest == "go") releaseServer!!.held = rest == "hold" else {
        // The app reads the base once, so later lines serve their folder from the same server.
        val server = releaseServer?.also { it.folder = File(rest) }
          ?: ReleaseServer(File(rest), File("target/release-key.p12"), "zentenex").also { releaseServer = it }
        // The app reads this base to find the server; the default SSL factory makes HTTPS trust
        // the server's certificate.
        System.setProperty("zentenex.release.base", server.base)
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.socketFactory)
        // The app is given the server's certificate as its signature, so signer comparisons have
        // something to match.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
          Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(server.certificate.encoded))) }
        println("release server at ${server.base}")
      }
      "sleep" -> Thread.sleep(rest.toLong())
      "back" -> {
        activity.onBackPressed()
        println("finishing ${activity.isFinishing}")
      }
      else -> println("? unknown line")
    }
    // Idling after every line delivers broadcasts and posts before the next line runs.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun call(module: String, function: String, args: String, wait: Boolean) {
    // The arguments are wrapped as a JSON array: "\"1.4.2\"" becomes ["1.4.2"], and no arguments
    // become [].
    val future = host.call(module, function, JSONArray("[$args]"))
    val report = { value: Any?, error: Throwable? ->
      val cause = (error as? java.util.concurrent.CompletionException)?.cause ?: error
      if (cause == null) println("= $module.$function ${show(value)}")
      else println("! $module.$function ${(cause as? expo.modules.kotlin.exception.CodedException)?.code}: ${cause.message}")
    }
    // For awaited calls, handle turns a failure into null so await cannot throw, and the report
    // prints right after. An unawaited call prints whenever it completes, inside some later line's
    // output.
    if (wait) await(future.handle { _, _ -> null }) else calls.add(future)
    future.whenComplete(report)
  }

  /**
   * The first posted notification is enough, since the rest notifier posts under one fixed id.
   */
  private fun posted(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

  private fun notification() {
    val notification = posted() ?: return println("no notification")
    val extras = notification.extras
    // The colour prints its low 24 bits. The alarm delay divides by 1000, so 301 ms ahead prints
    // as 0 s.
    println("notification \"${extras.getCharSequence(Notification.EXTRA_TITLE)}\" \"${extras.getCharSequence(Notification.EXTRA_TEXT)}\" " +
      "progress ${extras.getInt(Notification.EXTRA_PROGRESS)}/${extras.getInt(Notification.EXTRA_PROGRESS_MAX)} " +
      "colour #%06X ongoing ${notification.flags and Notification.FLAG_ONGOING_EVENT != 0} ".format(notification.color and 0xFFFFFF) +
      "actions ${notification.actions.orEmpty().map { it.title }}")
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    println("alarm " + (alarm?.let { "in ${(it.triggerAtMs - System.currentTimeMillis()) / 1000} s" } ?: "none"))
  }

  /**
   * Heart-rate records list time:bpm pairs and calorie records list their energy in calories;
   * other records show only their class and client id.
   */
  private fun describe(record: Record): String = "${record.javaClass.simpleName} ${record.metadata.clientRecordId}" + when (record) {
    is HeartRateRecord -> " " + record.samples.map { "${it.time.toEpochMilli()}:${it.beatsPerMinute}" }
    is TotalCaloriesBurnedRecord -> " ${record.energy.inCalories} cal"
    else -> ""
  }
}
