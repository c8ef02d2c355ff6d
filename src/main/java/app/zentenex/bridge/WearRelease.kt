/*
 * Fetches a small release manifest from a fixed HTTPS base and downloads the watch APK it names.
 * The bytes are returned only after every check passes. releaseInfo reads and validates the
 * manifest. downloadWear reuses it, streams the APK to a cache temp file while hashing, then
 * compares size, SHA-256, package, version, versionCode, watch feature and signers against the
 * installed app. Any failed check throws IllegalStateException, and the temp file is always
 * deleted.
 */
package app.zentenex.bridge

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

// Сначала читается небольшой latest.json, затем APK загружается по имени из
// SHA-256 и проверяется по размеру, хэшу, версии и подписи.
// The system property zentenex.release.base points the base elsewhere, such as a local server.
private val BASE = System.getProperty("zentenex.release.base", "https://releases.example/updates/assets/wear/v1/")

/**
 * Redirects are off, so only the exact path under BASE can answer, and any non-200 response fails
 * the check. The block runs inside use, so the stream closes before disconnect.
 */
private fun <T> readRelease(path: String, block: (InputStream) -> T): T {
  val connection = URL(BASE + path).openConnection() as HttpsURLConnection
  try {
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    connection.connectTimeout = 10000
    connection.readTimeout = 30000
    check(connection.responseCode == 200)
    return connection.inputStream.use(block)
  } finally {
    connection.disconnect()
  }
}

/**
 * The timestamp query makes each request URL unique, so no cached copy of the manifest is reused.
 */
fun releaseInfo(): JSONObject =
  readRelease("latest.json?t=${System.currentTimeMillis()}") { stream ->
    val bytes = ByteArray(16384)
    var size = 0
    // The loop fills the fixed 16 KiB buffer until end of stream or until the buffer is full.
    while (size < bytes.size) {
      val read = stream.read(bytes, size, bytes.size - size)
      if (read < 0) break
      size += read
    }
    // A full buffer may mean a truncated manifest, so 16383 bytes are accepted but 16384 are
    // rejected.
    check(size < bytes.size)
    val json = JSONObject(String(bytes, 0, size, Charsets.UTF_8))
    check(json.getString("package") == "app.zentenex.mobile")
    // The version must be three dot-separated numbers, such as 1.4.2.
    check(json.getString("version").matches(Regex("""\d+\.\d+\.\d+""")))
    json
  }

fun downloadWear(context: Context, expected: String, progress: (Long, Long) -> Unit): ByteArray {
  val release = releaseInfo()
  // The manifest must advertise exactly the version the caller expects and this app's own package
  // name.
  check(release.getString("version") == expected && release.getString("package") == context.packageName)
  val sha = release.getString("sha256")
  // The hash must be 64 lowercase hex characters. It also forms the APK file name.
  check(sha.matches(Regex("""[a-f0-9]{64}""")))
  val expectedSize = release.getLong("size")
  // The declared size must be between 1 byte and 64 MiB.
  check(expectedSize in 1..(64L * 1024 * 1024))
  progress(0, expectedSize)
  val file = File.createTempFile("wear", ".apk", context.cacheDir)
  try {
    val digest = MessageDigest.getInstance("SHA-256")
    readRelease("$sha.apk") { stream ->
      FileOutputStream(file).use { output ->
        val buffer = ByteArray(65536)
        var total = 0L
        while (true) {
          val read = stream.read(buffer)
          if (read < 0) break
          total += read
          // Checking while streaming stops reading as soon as the server sends more than declared.
          // The later equality check catches a short body.
          check(total <= expectedSize)
          digest.update(buffer, 0, read)
          output.write(buffer, 0, read)
          progress(total, expectedSize)
        }
        check(total == expectedSize)
      }
    }
    // The "%02x" format yields lowercase hex, which matches the form enforced on sha.
    check(digest.digest().joinToString("") { "%02x".format(it) } == sha)
    val pm = context.packageManager
    // GET_CONFIGURATIONS is what fills reqFeatures, which is needed for the watch-feature check
    // below.
    val archive =
      checkNotNull(
        @Suppress("DEPRECATION")
        pm.getPackageArchiveInfo(
          file.path,
          PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_CONFIGURATIONS
        )
      )
    check(archive.packageName == context.packageName && archive.versionName == expected)
    check(archive.longVersionCode == release.getLong("versionCode"))
    check(archive.reqFeatures.orEmpty().any { it.name == PackageManager.FEATURE_WATCH })
    val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
    // Signer arrays must match element by element and in order. A missing signingInfo throws
    // through !!.
    check(archive.signingInfo!!.apkContentsSigners.contentEquals(installed.signingInfo!!.apkContentsSigners))
    // The bytes are read before the finally block deletes the file.
    return file.readBytes()
  } finally {
    file.delete()
  }
}
