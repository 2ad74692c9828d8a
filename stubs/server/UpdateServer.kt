/*
 * Stand-in for Velvet's update server (stubs/), on the JDK's com.sun.net.httpserver: serves
 * /android/latest.json (version_code, version_name and the SHA-256 of the APK) and
 * /android/velvet.apk for the release it is given, and 404 for both while it has none.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

class UpdateServer(port: Int = 0) {
    /** sha256 is what latest.json announces, by default the APK's own digest. */
    class Release(val versionCode: Long, val versionName: String, val apk: ByteArray, val sha256: String = hex(apk))

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"
    @Volatile var release: Release? = null
    /** How many times latest.json was asked for. */
    @Volatile var lookups = 0

    init {
        server.createContext("/android/") { exchange ->
            val current = release
            val (status, type, body) = when {
                current == null -> Triple(404, "text/plain", "Aucune version.".toByteArray())
                exchange.requestURI.path == "/android/latest.json" -> Triple(200, "application/json", JSONObject()
                    .put("version_code", current.versionCode).put("version_name", current.versionName)
                    .put("sha256", current.sha256)
                    .toString().toByteArray())
                exchange.requestURI.path == "/android/velvet.apk" -> Triple(200, "application/vnd.android.package-archive", current.apk)
                else -> Triple(404, "text/plain", "Introuvable.".toByteArray())
            }
            if (exchange.requestURI.path == "/android/latest.json") lookups++
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    companion object {
        fun hex(apk: ByteArray) = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    }
}
