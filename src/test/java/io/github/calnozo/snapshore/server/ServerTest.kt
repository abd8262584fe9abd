package io.github.calnozo.snapshore.server

import io.github.calnozo.snapshore.core.Json
import io.github.calnozo.snapshore.identity.Identity
import io.github.calnozo.snapshore.pairing.Laptops
import io.github.calnozo.snapshore.pairing.Pairing
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/** A library with nothing in it, for tests of what [Api] does around the library. */
internal object EmptyLibrary : Library {
    override fun page(after: String?, limit: Int) = Library.Page(emptyList(), null)
    override fun asset(id: String): Asset? = null
    override fun open(id: String, rid: String): Library.Opened? = null
    override fun thumbnail(id: String, px: Int): ByteArray? = null
}

/** Reads one response: status, lower-case headers, and the body's bytes. */
internal fun readBytesResponse(input: InputStream): Triple<Int, Map<String, String>, ByteArray> {
    val head = StringBuilder()
    while (!head.endsWith("\r\n\r\n")) head.append(input.read().also { check(it >= 0) { "closed" } }.toChar())
    val lines = head.trim().split("\r\n")
    val headers = lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
    return Triple(lines[0].split(' ')[1].toInt(), headers, input.readNBytes(headers.getValue("content-length").toInt()))
}

/** Reads one response: status, lower-case headers, and the JSON body. */
internal fun readResponse(input: InputStream): Triple<Int, Map<String, String>, Map<*, *>> =
    readBytesResponse(input).let { (status, headers, body) -> Triple(status, headers, Json.parse(String(body, Charsets.UTF_8)) as Map<*, *>) }

// Under Robolectric, as in the app: Conscrypt is then the first provider on both ends.
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun servesTheApiOverTlsWithTheKeptIdentity() {
        val file = File(tmp.root, "identity")
        val made = Identity.loadOrCreate(file)
        val identity = Identity.loadOrCreate(file)
        assertEquals(made.deviceId, identity.deviceId)
        assertEquals(made.fingerprint, identity.fingerprint)
        val fp = identity.fingerprint
        val api = Api(
            EmptyLibrary, Pairing(fp), Laptops(File(tmp.root, "laptops.json")),
            info = { DeviceInfo(identity.deviceId, "Phone", "Model", "1.0", fp) },
        )
        // A laptop pins the fingerprint instead of trusting a CA.
        val pinned = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val seen = Pairing.hex(MessageDigest.getInstance("SHA-256").digest(chain[0].encoded))
                if (seen != fp) throw CertificateException("not the paired phone")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val client = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinned), null) }
        val server = Server(identity.sslContext(), api)
        val port = server.start()
        fun connect() = (client.socketFactory.createSocket("127.0.0.1", port) as SSLSocket).apply { soTimeout = 10_000 }
        try {
            connect().use { s ->
                val input = s.inputStream.buffered()
                fun get(path: String): Triple<Int, Map<String, String>, Map<*, *>> {
                    s.outputStream.write("GET $path HTTP/1.1\r\nHost: phone\r\n\r\n".toByteArray())
                    return readResponse(input)
                }
                // Three requests on one kept-alive connection.
                val (status, _, info) = get("/v1/info")
                assertEquals(200, status)
                assertEquals(listOf(fp, identity.deviceId, false), listOf(info["fingerprint"], info["deviceId"], info["paired"]))
                val (missing, _, error) = get("/v1/nope")
                assertEquals(404 to "not_found", missing to (error["error"] as Map<*, *>)["code"])
                val (gated, _, refused) = get("/v1/assets")
                assertEquals(401 to "unauthorized", gated to (refused["error"] as Map<*, *>)["code"])
            }
            connect().use { s ->
                s.outputStream.write("HELLO THERE\r\n\r\n".toByteArray())
                val input = s.inputStream.buffered()
                val (status, _, error) = readResponse(input)
                assertEquals(400 to "bad_request", status to (error["error"] as Map<*, *>)["code"])
                // Then the connection closes.
                assertEquals(-1, input.read())
            }
        } finally {
            server.stop()
        }
    }
}
