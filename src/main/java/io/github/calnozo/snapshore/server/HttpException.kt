package io.github.calnozo.snapshore.server

/**
 * An answer other than success: [status] and [code] go out as they are, with the message, in the
 * error body that [Http.writeError] writes.
 */
class HttpException(
    val status: Int,
    val code: String,
    message: String,
) : Exception(message)
