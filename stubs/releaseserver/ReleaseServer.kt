/*
 * Stand-in for the watch release server, which cannot be reached here: an HTTPS server on this
 * machine serving the files of one folder, 200 for a file that exists and 404 for anything else.
 * Its certificate is the first entry of a PKCS12 key store made at run time; ssl also trusts it,
 * so a client given ssl's socket factory accepts the server. While held, APK downloads wait.
 */
package releaseserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.Certificate
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ReleaseServer(@Volatile var folder: File, keyStore: File, password: String) : AutoCloseable {
  private val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }

  private val gate = Object()

  /** While true, APK requests wait before they are answered, as on a slow line. */
  var held = false
    set(value) = synchronized(gate) { field = value; gate.notifyAll() }

  val certificate: Certificate = keys.getCertificate(keys.aliases().nextElement())

  val ssl: SSLContext = SSLContext.getInstance("TLS").apply {
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keys, password.toCharArray()) }.keyManagers
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
      .apply { init(keys) }.trustManagers
    init(keyManagers, trustManagers, null)
  }

  private val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
    httpsConfigurator = HttpsConfigurator(ssl)
    executor = Executors.newCachedThreadPool()
    createContext("/") { exchange ->
      synchronized(gate) { while (held && exchange.requestURI.path.endsWith(".apk")) gate.wait() }
      val file = File(folder, exchange.requestURI.path.removePrefix("/"))
      val bytes = if (file.isFile) file.readBytes() else null
      exchange.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
      bytes?.let { exchange.responseBody.write(it) }
      exchange.close()
    }
    start()
  }

  val base: String get() = "https://localhost:${server.address.port}/"

  override fun close() = server.stop(0)
}
