package io.github.calnozo.snapshore.pairing

import io.github.calnozo.snapshore.core.Json
import io.github.calnozo.snapshore.server.Api
import io.github.calnozo.snapshore.server.DeviceInfo
import io.github.calnozo.snapshore.server.EmptyLibrary
import io.github.calnozo.snapshore.server.HttpRequest
import io.github.calnozo.snapshore.server.readResponse
import io.github.calnozo.snapshore.ui.HomeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayOutputStream
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PairingTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val fp = "ab".repeat(32)
    private var now = 1_000_000L
    private val pairing = Pairing(fp) { now }

    /** The README's formulas, as a laptop computes them. */
    private fun hmac(code: String, label: String, laptopId: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(code.replace("-", "").toByteArray(), "HmacSHA256"))
        return Pairing.hex(mac.doFinal("$label\n$laptopId\n$fp".toByteArray()))
    }

    private fun call(api: Api, method: String, path: String, body: Any? = null, token: String? = null) =
        ByteArrayOutputStream().also { out ->
            val headers = if (token == null) emptyMap() else mapOf("authorization" to "Bearer $token")
            api.handle(HttpRequest(method, path, emptyMap(), headers, Json.write(body).toByteArray()), out)
        }.let { readResponse(it.toByteArray().inputStream()) }

    private fun pair(api: Api, id: String, proof: String) =
        call(api, "POST", "/v1/pair", mapOf("laptopId" to id, "laptopName" to "Desk", "proof" to proof))

    @Test
    fun rightProofPairsWrongOnesAreRefusedThenLocked() {
        val file = File(tmp.root, "laptops.json")
        val laptops = Laptops(file)
        val api = Api(EmptyLibrary, pairing, laptops, info = { DeviceInfo("dev", "Phone", "Model", "1", fp) })
        val code = pairing.current().text

        // A proof bound to another laptop id is a wrong code, and adds nobody.
        val (refused, _, error) = pair(api, "lap", hmac(code, "snapshore-pair", "other"))
        assertEquals(403 to "bad_code", refused to (error["error"] as Map<*, *>)["code"])
        assertTrue(laptops.all().isEmpty())

        val (ok, _, paired) = pair(api, "lap", hmac(code, "snapshore-pair", "lap"))
        assertEquals(200, ok)
        assertEquals(hmac(code, "snapshore-reply", "lap"), paired["proof"])
        val token = paired["token"] as String
        assertEquals(200, call(api, "GET", "/v1/assets", token = token).first)
        assertEquals(401, call(api, "GET", "/v1/assets", token = "f".repeat(64)).first)

        // The success reset the count: four wrong answer 403, the fifth locks for a minute, and
        // even the right proof waits it out.
        val wrong = hmac("000-000".takeIf { it != code } ?: "000-001", "snapshore-pair", "lap")
        repeat(4) { assertEquals(403, pair(api, "lap", wrong).first) }
        val (locked, headers, _) = pair(api, "lap", wrong)
        assertEquals(429 to "60", locked to headers["retry-after"])
        now += 30_000
        assertEquals("30", pair(api, "lap", hmac(code, "snapshore-pair", "lap")).second["retry-after"])
        now += 30_000
        assertEquals(200, pair(api, "lap", hmac(code, "snapshore-pair", "lap")).first)

        // The same files give the same laptop back; pairing again replaced its entry.
        val again = Laptops(file).all().single()
        assertEquals(listOf("lap", "Desk"), listOf(again.id, again.name))
        assertEquals(again, Laptops(file).find(again.token))
    }

    @Test
    fun aFreshCodeEveryCodeMsIsAnnounced() {
        val seen = mutableListOf<Pairing.Code>()
        pairing.onNewCode = { seen += it }
        val first = pairing.current()
        assertTrue(first.text, Regex("[0-9]{3}-[0-9]{3}").matches(first.text))
        assertEquals(now + HomeState.CODE_MS, first.expiresAt)
        now += HomeState.CODE_MS - 1
        assertSame(first, pairing.current())
        now += 1
        val second = pairing.current()
        assertEquals(listOf(second), seen)
        assertEquals(now + HomeState.CODE_MS, second.expiresAt)
        // One time in a million the new code repeats the old one.
        if (second.text != first.text) {
            assertEquals(Pairing.Result.BadCode, pairing.attempt("lap", hmac(first.text, "snapshore-pair", "lap")))
        }
        assertNotEquals(Pairing.Result.BadCode, pairing.attempt("lap", hmac(second.text, "snapshore-pair", "lap")))
    }
}
