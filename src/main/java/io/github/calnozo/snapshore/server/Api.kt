package io.github.calnozo.snapshore.server

import io.github.calnozo.snapshore.core.Json
import io.github.calnozo.snapshore.pairing.Laptops
import io.github.calnozo.snapshore.pairing.Pairing
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import kotlin.math.floor

/**
 * Every path the service speaks under `/v1`, and only those. [handle] always answers: an
 * [HttpException] thrown by a route is written as that route's error, and a path nothing claimed,
 * or claimed with the wrong method, gets 404.
 *
 * Resource bytes are streamed, never buffered: [res] copies the opened [InputStream] through a
 * per-thread 1 MiB [buffer], so a photo of any size costs the same fixed scratch as a thumbnail,
 * and [sha256] hashes through the same buffer.
 *
 * `POST /safe` carries a list of what a laptop holds safe (at most [MAX_SAFE] items per request)
 * and answers whether the operation is complete; [Api] only parses it and delegates to [SafeMarks].
 *
 * The token-free reads are [info] and [pair]; everything else is gated by [auth], which hands each
 * authenticated laptop to [onRequest].
 */
internal class Api(
    private val library: Library,
    private val pairing: Pairing,
    private val laptops: Laptops,
    private val info: () -> DeviceInfo,
    /** "on" | "off" | "unsupported" - what this phone can do when asked to delete. */
    private val deleteState: () -> String = { "off" },
    /** Carries out deletes; null when there is nothing to carry them out. */
    private val deleter: Deleter? = null,
    /** Fires after a request has been authenticated. */
    private val onRequest: (Laptops.Laptop) -> Unit = {},
    /** Told when a read starts streaming and when it ends. */
    private val transfers: Transfers? = null,
    /** The access state reported by `/info`. */
    private val access: () -> String = { "full" },
    /** The phone's record of what every paired laptop says it has safe; null leaves `/safe` unrouted. */
    private val marks: SafeMarks? = null,
    /** (total, free) for the phone's storage, or null when it is not reported. */
    private val storage: () -> Pair<Long, Long>? = { null },
) {
    /** One scratch buffer per worker thread, reused by every copy and hash routed there. */
    private val buffer = ThreadLocal.withInitial { ByteArray(CHUNK) }

    /** Hears when a resource starts streaming and how much of it went out. */
    interface Transfers {
        fun began(asset: String)
        fun ended(bytes: Long, wholeFile: Boolean)
    }

    /** Always true: every request gets an answer here, even a 404. */
    fun handle(req: HttpRequest, out: OutputStream): Boolean {
        try {
            route(req, out)
        } catch (e: HttpException) {
            Http.writeError(out, e.status, e.code, e.message ?: "")
        }
        return true
    }

    private fun route(req: HttpRequest, out: OutputStream) {
        // /v1/assets/{id}... : the id is only cut out of the path here and checked against [ID].
        val seg = req.path.split('/')
        // The path must start with "/": "/v1/info" splits into "", "v1", "info".
        if (seg.size < 3 || seg[0] != "" || seg[1] != "v1") throw notFound()
        val get = req.method == "GET"
        when {
            seg.size == 3 && seg[2] == "info" && get -> info(req, out)
            seg.size == 3 && seg[2] == "pair" && !get -> pair(req, out)
            seg.size == 3 && seg[2] == "assets" && get -> { auth(req); assets(req, out) }
            seg.size == 3 && seg[2] == "delete" && !get -> { auth(req); delete(req, out) }
            // When marks is null this arm never matches, and /v1/safe falls through to a 404.
            seg.size == 3 && seg[2] == "safe" && !get && marks != null -> {
                safe(auth(req), marks, req, out)
            }
            // Any path that reaches this line and is not a GET under assets with at least five
            // segments is a 404. This includes a known path used with the wrong method.
            seg.size < 5 || seg[2] != "assets" || !get -> throw notFound()
            else -> {
                val id = seg[3]
                if (!ID.matches(id)) throw notFound()
                when {
                    seg.size == 5 && seg[4] == "thumb" -> { auth(req); thumb(id, req, out) }
                    seg.size == 6 && seg[4] == "res" && RID.matches(seg[5]) -> {
                        auth(req); res(id, seg[5], req, out)
                    }
                    seg.size == 7 && seg[4] == "res" && RID.matches(seg[5]) && seg[6] == "sha256" -> {
                        auth(req); sha256(id, seg[5], out)
                    }
                    else -> throw notFound()
                }
            }
        }
    }

    private fun notFound() = HttpException(404, "not_found", "There is nothing at this path.")

    private fun tokenOf(req: HttpRequest): String? =
        req.headers["authorization"]?.let {
            // The prefix check is case-sensitive. Any other scheme gives no token, so auth answers
            // 401.
            if (it.startsWith("Bearer ")) it.substring(7).trim() else null
        }

    // Every gated route calls this before reading its body, so a missing or unknown token is
    // refused with 401 before any 400 check runs.
    private fun auth(req: HttpRequest): Laptops.Laptop =
        tokenOf(req)?.let(laptops::find)?.also(onRequest)
            ?: throw HttpException(401, "unauthorized", "Pair this laptop with the phone first.")

    private fun info(req: HttpRequest, out: OutputStream) {
        val i = info()
        // A token is optional here; when a known one is sent, the answer says the laptop is paired.
        val paired = tokenOf(req)?.let(laptops::find) != null
        val doc = linkedMapOf<String, Any?>(
            "v" to 1,
            "deviceId" to i.deviceId,
            "name" to i.name,
            "os" to "android",
            "model" to i.model,
            "appVersion" to i.appVersion,
            "fingerprint" to i.fingerprint,
            "paired" to paired,
            "delete" to deleteState(),
            "access" to access(),
        )
        storage()?.let { (total, free) ->
            doc["storage"] = linkedMapOf("total" to total, "free" to free)
        }
        Http.writeJson(out, 200, doc)
    }

    private fun body(req: HttpRequest): Map<String, Any?> =
        (try {
            // A body that parses but is not an object, such as an array, is also refused with 400.
            @Suppress("UNCHECKED_CAST")
            Json.parse(String(req.body, Charsets.UTF_8)) as? Map<String, Any?>
        } catch (_: Json.ParseException) {
            null
        })
            ?: throw HttpException(400, "bad_request", "The body is not the JSON this path expects.")

    private fun pair(req: HttpRequest, out: OutputStream) {
        val b = body(req)
        val laptopId = b["laptopId"] as? String
        val name = (b["laptopName"] as? String).orEmpty()
        val proof = b["proof"] as? String
        // laptopId must be 1 to 64 characters. proof must be exactly 64 lowercase hex characters.
        if (laptopId.isNullOrEmpty() || laptopId.length > 64 || proof == null || !HEX64.matches(proof))
            throw HttpException(400, "bad_request", "A pairing request needs laptopId and a 64-character proof.")
        when (val r = pairing.attempt(laptopId, proof)) {
            is Pairing.Result.Paired -> {
                // The laptop is stored only once pairing succeeds. A wrong code or a lockout adds
                // nothing.
                laptops.add(laptopId, name, r.token)
                val i = info()
                Http.writeJson(
                    out, 200,
                    linkedMapOf(
                        "deviceId" to i.deviceId,
                        "name" to i.name,
                        "token" to r.token,
                        "proof" to r.reply,
                    ),
                )
            }
            // BadCode is thrown for handle to write. Locked is written directly because only that
            // answer carries a Retry-After header.
            Pairing.Result.BadCode ->
                throw HttpException(403, "bad_code", "That code is not the one on the phone.")
            is Pairing.Result.Locked ->
                Http.writeError(
                    out, 429, "locked", "Too many wrong codes. Wait a minute, then try again.",
                    listOf("Retry-After" to r.retryAfterSeconds.toString()),
                )
        }
    }

    private fun assets(req: HttpRequest, out: OutputStream) {
        // An absent limit means 200. A value that is not a number, or lies outside 1..500, is a
        // 400 rather than being clamped.
        val limit = req.query["limit"]?.let {
            it.toIntOrNull()?.takeIf { n -> n in 1..MAX_PAGE }
                ?: throw HttpException(400, "bad_request", "limit is a number from 1 to 500.")
        } ?: 200
        // An empty after is treated as no cursor, so the request starts from the first page.
        val after = req.query["after"]?.ifEmpty { null }
        val page = try {
            library.page(after, limit)
        } catch (_: IllegalArgumentException) {
            throw HttpException(400, "bad_request", "That cursor did not come from this phone.")
        }
        Http.writeJson(
            out, 200,
            linkedMapOf(
                "assets" to page.assets.map { it.toJson() },
                "next" to page.next,
            ),
        )
    }

    private fun thumb(id: String, req: HttpRequest, out: OutputStream) {
        // Unlike limit, a bad px is not refused. A non-number becomes 200, and 1000 is clamped to
        // 512 and 10 to 32.
        val px = (req.query["px"]?.toIntOrNull() ?: 200).coerceIn(32, 512)
        val jpeg = library.thumbnail(id, px)
            ?: throw HttpException(404, "not_found", "There is no thumbnail for that photo.")
        Http.writeBytes(out, 200, "image/jpeg", jpeg)
    }

    private fun res(id: String, rid: String, req: HttpRequest, out: OutputStream) {
        val body =
            library.open(id, rid)
                ?: throw HttpException(404, "not_found", "That photo is no longer on the phone.")
        body.use {
            val start =
                try {
                    Http.rangeStart(req.headers["range"], body.size)
                } catch (e: HttpException) {
                    Http.writeError(
                        out, e.status, e.code, e.message ?: "",
                        listOf("Content-Range" to "bytes */${body.size}"),
                    )
                    return
                } ?: 0L
            val headers =
                mutableListOf(
                    "Content-Type" to body.mime,
                    "Content-Length" to (body.size - start).toString(),
                    "ETag" to body.etag,
                    "Accept-Ranges" to "bytes",
                )
            if (start > 0) {
                headers.add("Content-Range" to "bytes $start-${body.size - 1}/${body.size}")
            }
            // A range starting at 0 gets a plain 200 with no Content-Range, the same as a request
            // without a range.
            Http.writeHead(out, if (start > 0) 206 else 200, headers)
            val buf = buffer.get()
            var remaining = body.size - start
            // Called only after the head is written, so a rejected range never reports a transfer.
            transfers?.began(id)
            try {
                body.input(start).use { input ->
                    while (remaining > 0) {
                        // Never asks for more than is still owed. With 300 bytes left, the read is
                        // capped at 300 even though the buffer holds 1 MiB.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                        // An IOException is not an HttpException, so handle lets it through. The
                        // head is already written, so no error status could follow it anyway.
                        if (n < 0) throw IOException("The file ended before its size; the laptop will resume.")
                        out.write(buf, 0, n)
                        remaining -= n
                    }
                }
            } finally {
                // Runs in finally, so a copy cut short still reports what went out. For example,
                // with size 1000, start 400 and 100 bytes left when the stream failed, it reports
                // 500 bytes and wholeFile false. A ranged response that finishes reports true.
                transfers?.ended(body.size - start - remaining, remaining == 0L)
            }
        }
    }

    /** Answers the SHA-256 of one resource as the phone holds it. */
    private fun sha256(id: String, rid: String, out: OutputStream) {
        val body =
            library.open(id, rid)
                ?: throw HttpException(404, "not_found", "That photo is no longer on the phone.")
        val md = MessageDigest.getInstance("SHA-256")
        body.use {
            val buf = buffer.get()
            body.input(0).use { input ->
                while (true) {
                    // Hashes until the stream ends rather than until body.size. A file that
                    // changed size is hashed as it is now.
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
        }
        Http.writeJson(out, 200, mapOf("sha256" to Pairing.hex(md.digest())))
    }

    private fun safe(
        laptop: Laptops.Laptop,
        marks: SafeMarks,
        req: HttpRequest,
        out: OutputStream,
    ) {
        val b = body(req)
        val op = b["operation"] as? Map<*, *>
        val opId = op?.get("id") as? String
        // JSON numbers arrive as Double. Only whole values from 0 to Int.MAX_VALUE pass: 3.0
        // becomes 3, while 2.5 or -1 leave total null and get a 400.
        val total = (op?.get("total") as? Double)?.takeIf { it >= 0 && it == floor(it) && it <= Int.MAX_VALUE }?.toInt()
        val items = b["items"] as? List<*>
        // An empty list is accepted with any total, including 0. A total of 0 with items is
        // refused.
        if (
            items == null || items.size > MAX_SAFE ||
                opId == null || !ID.matches(opId) ||
                total == null || (total == 0 && items.isNotEmpty())
        )
            throw HttpException(
                400, "bad_request",
                "A safe list carries 0 to 500 items of an operation with an id and a total.",
            )
        val safe =
            items.map {
                val m = it as? Map<*, *>
                val id = m?.get("id") as? String
                val modified = m?.get("modified") as? String
                if (id == null || !ID.matches(id) || modified.isNullOrEmpty())
                    throw HttpException(
                        400, "bad_request",
                        "Each item of a safe list needs an asset id and its modified time.",
                    )
                id to modified
            }
        Http.writeJson(out, 200, mapOf("complete" to marks.receive(laptop.id, safe, opId, total)))
    }

    /** Refuses unless deleting is on and a [Deleter] is present, then hands it the body. */
    private fun delete(req: HttpRequest, out: OutputStream) {
        // Any state other than "on" or "unsupported" counts as off. A null deleter is refused with
        // the same delete_off even when the state is on.
        when (deleteState()) {
            "unsupported" ->
                throw HttpException(
                    403, "delete_unsupported",
                    "This phone has no Trash, so Snapshore does not delete on it.",
                )
            "on" -> {}
            else -> throw HttpException(403, "delete_off", "Deleting is turned off on the phone.")
        }
        (deleter ?: throw HttpException(403, "delete_off", "Deleting is turned off on the phone."))
            .delete(body(req), out)
    }

    /** Carries out a delete request, given its parsed body. */
    interface Deleter {
        fun delete(body: Map<String, Any?>, out: OutputStream)
    }

    companion object {
        // 1 MiB: the size of each per-thread copy and hash buffer.
        const val CHUNK = 1024 * 1024

        // Largest page of assets one request may ask for.
        const val MAX_PAGE = 500

        // Most items one safe list may carry.
        const val MAX_SAFE = 500

        val ID = Regex("^[A-Za-z0-9._~-]{1,128}$")
        val RID = Regex("^[a-z0-9]{1,16}$")
        private val HEX64 = Regex("^[0-9a-f]{64}$")
    }
}
