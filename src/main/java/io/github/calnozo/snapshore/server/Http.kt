/*
 * Reads one HTTP/1.1 request from a connection's stream and writes answers whose length is fixed
 * before the body goes out. readRequest reads the request line, then header lines up to a blank
 * one, then exactly Content-Length body bytes. It throws HttpException(400) for malformed input
 * and EOFException for a stream that ends inside a request. The writers build the status line from
 * REASONS and always send Content-Length. rangeStart turns a resume Range header into a start
 * offset.
 */
package io.github.calnozo.snapshore.server

import io.github.calnozo.snapshore.core.Json
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder

/**
 * Just enough HTTP/1.1 for [Server] and [Api]: one request read off a kept-alive connection, and
 * answers that always carry a Content-Length, so the connection can carry the next request.
 *
 * Only Content-Length bodies are read. A laptop client has no reason to send chunked bodies, and a
 * body whose end is unknown would leave the next request's start in doubt.
 */
object Http {
    private val METHOD = Regex("[A-Z]+")
    private val VERSION = Regex("HTTP/1\\.[01]")
    private val TOKEN = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
    /**
     * At most nine digits, so the value always fits an Int and is never negative.
     */
    private val LENGTH = Regex("[0-9]{1,9}")
    /**
     * Only an open-ended range matches. "bytes=0-99" fails matchEntire and is ignored.
     */
    private val RANGE = Regex("bytes=([0-9]+)-", RegexOption.IGNORE_CASE)

    /**
     * Reads one request.
     *
     * @return null when the stream ends cleanly before a request starts
     * @throws HttpException 400 for a malformed request line, header or Content-Length
     * @throws EOFException when the stream ends inside a request
     */
    fun readRequest(input: InputStream): HttpRequest? {
        val line = readLine(input) ?: return null
        val parts = line.split(' ')
        // The target must start with '/', so absolute-form and "*" targets are refused. Doubled
        // spaces split the line into more than three parts and are refused too.
        if (parts.size != 3 || !METHOD.matches(parts[0]) || !parts[1].startsWith("/") || !VERSION.matches(parts[2]))
            throw bad("The request line is not an HTTP/1.1 request line.")
        val target = parts[1]
        val q = target.indexOf('?')
        val path = if (q < 0) target else target.substring(0, q)
        val query = if (q < 0) emptyMap() else query(target.substring(q + 1))

        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(input) ?: throw EOFException("The stream ended inside the headers.")
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            // A line with no colon, or one starting with a colon, gives an empty name that fails
            // TOKEN, so it is refused rather than skipped.
            val name = if (colon > 0) h.substring(0, colon) else ""
            if (!TOKEN.matches(name)) throw bad("A header line is malformed.")
            // A repeated header keeps its last value, and callers must look it up by its
            // lower-case name.
            headers[name.lowercase()] = h.substring(colon + 1).trim()
        }

        // Any Transfer-Encoding is refused, even alongside a Content-Length, so the body's end is
        // always known.
        if (headers.containsKey("transfer-encoding"))
            throw bad("Send the body with a Content-Length.")
        val length = headers["content-length"]?.let {
            if (!LENGTH.matches(it)) throw bad("Content-Length is not a number.")
            it.toInt()
        } ?: 0
        // readNBytes blocks until length bytes arrive or the stream ends. With no Content-Length,
        // nothing is read.
        val body = input.readNBytes(length)
        if (body.size < length) throw EOFException("The stream ended inside the body.")
        return HttpRequest(parts[0], path, query, headers, body)
    }

    fun writeHead(out: OutputStream, status: Int, headers: List<Pair<String, String>>) {
        // A status missing from REASONS still goes out, with an empty reason phrase, as in
        // "HTTP/1.1 418 \r\n".
        val sb = StringBuilder("HTTP/1.1 ").append(status).append(' ').append(REASONS[status].orEmpty()).append("\r\n")
        for ((name, value) in headers) sb.append(name).append(": ").append(value).append("\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    }

    fun writeJson(out: OutputStream, status: Int, body: Any?) =
        writeBytes(out, status, "application/json; charset=utf-8", Json.write(body).toByteArray(Charsets.UTF_8))

    fun writeBytes(out: OutputStream, status: Int, mime: String, bytes: ByteArray) {
        writeHead(out, status, listOf("Content-Type" to mime, "Content-Length" to bytes.size.toString()))
        out.write(bytes)
    }

    /** Writes `{"error": {"code": code, "message": message}}` with any extra [headers]. */
    fun writeError(
        out: OutputStream,
        status: Int,
        code: String,
        message: String,
        headers: List<Pair<String, String>> = emptyList(),
    ) {
        // The body is encoded before the head is written, so Content-Length counts UTF-8 bytes,
        // not characters.
        val bytes = Json.write(mapOf("error" to linkedMapOf("code" to code, "message" to message)))
            .toByteArray(Charsets.UTF_8)
        writeHead(
            out, status,
            listOf(
                "Content-Type" to "application/json; charset=utf-8",
                "Content-Length" to bytes.size.toString(),
            ) + headers,
        )
        out.write(bytes)
    }

    /**
     * Where a `Range` header asks a resource of [size] bytes to start.
     *
     * Only the resume form `bytes=N-` is honoured; any other form (a closed or suffix range, several
     * ranges) is ignored, which RFC 9110 allows, and the whole resource goes out.
     *
     * @return N, or null when there is no range to honour
     * @throws HttpException 416 when N is at or past the end
     */
    fun rangeStart(header: String?, size: Long): Long? {
        val m = RANGE.matchEntire(header?.trim() ?: return null) ?: return null
        // More digits than a Long holds is past the end of any file.
        val start = m.groupValues[1].toLongOrNull() ?: Long.MAX_VALUE
        if (start >= size) throw HttpException(416, "range", "The range starts at or past the end of the file.")
        return start
    }

    private fun bad(message: String) = HttpException(400, "bad_request", message)

    private fun query(raw: String): Map<String, String> {
        val map = HashMap<String, String>()
        for (part in raw.split('&')) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            val name = if (eq < 0) part else part.substring(0, eq)
            val value = if (eq < 0) "" else part.substring(eq + 1)
            // Name and value are decoded separately, so an encoded '=' or '&' stays inside them. A
            // bare name maps to an empty value.
            map[decode(name)] = decode(value)
        }
        return map
    }

    private fun decode(s: String): String = try {
        // URLDecoder also turns '+' into a space.
        URLDecoder.decode(s, Charsets.UTF_8)
    } catch (_: IllegalArgumentException) {
        // A '%' not followed by two hex digits.
        throw bad("The query is not percent-encoded properly.")
    }

    /**
     * One line without its CRLF (a bare LF also ends it), or null when the stream ends before its
     * first byte.
     */
    private fun readLine(input: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) {
                if (sb.isEmpty()) return null
                throw EOFException("The stream ended inside a line.")
            }
            // Bytes are read one at a time, so nothing past the line's LF is consumed and the body
            // stays in the stream for readNBytes.
            if (b == '\n'.code) break
            // Bytes map one to one onto ISO-8859-1 chars, so nothing is lost before the checks.
            sb.append(b.toChar())
        }
        // Only one trailing CR is stripped; a CR anywhere else stays in the line.
        if (sb.endsWith('\r')) sb.setLength(sb.length - 1)
        return sb.toString()
    }

    private val REASONS = mapOf(
        200 to "OK",
        206 to "Partial Content",
        400 to "Bad Request",
        401 to "Unauthorized",
        403 to "Forbidden",
        404 to "Not Found",
        409 to "Conflict",
        416 to "Range Not Satisfiable",
        429 to "Too Many Requests",
        500 to "Internal Server Error",
    )
}
