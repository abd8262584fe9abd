package io.github.calnozo.snapshore.server

/**
 * One parsed HTTP/1.1 request, as [Http.readRequest] read it off the connection.
 *
 * [path] is the target before any '?', exactly as sent: it is not percent-decoded, so an encoded '/'
 * can never split a segment that [Api] matches. [query] holds the decoded parameters (the last one
 * of a repeated name wins), and [headers] the header names in lower case.
 */
class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
)
