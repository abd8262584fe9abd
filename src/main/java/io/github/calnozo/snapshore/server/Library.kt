/*
 * Declares the read side of the phone's media that the server uses. page walks the assets with
 * cursors the library hands out, asset and open look one up by id, and thumbnail makes a scaled
 * JPEG. open returns an Opened that the caller must close once its stream is read.
 */
package io.github.calnozo.snapshore.server

import java.io.Closeable
import java.io.InputStream

/** The phone's photos and videos as [Api] and [DeleteHandler] read them. */
interface Library {
    /** One page of assets, and the cursor of the page after it, null on the last one. */
    class Page(
        val assets: List<Asset>,
        val next: String?,
    )

    /** One resource held open for reading; closing it lets go of whatever [input] needs. */
    interface Opened : Closeable {
        /**
         * Total length in bytes. A start passed to input must be below it, which Http.rangeStart
         * enforces before a resume.
         */
        val size: Long
        val mime: String

        /** Changes whenever the file's content may have changed, so a resume can tell. */
        val etag: String

        /** The bytes from [start] (0 until [size]) to the end. */
        fun input(start: Long): InputStream
    }

    /**
     * Up to [limit] assets after the cursor [after], or from the first when it is null.
     *
     * @throws IllegalArgumentException for a cursor this library did not hand out
     */
    fun page(after: String?, limit: Int): Page

    /** The asset now on the phone under [id], or null. */
    fun asset(id: String): Asset?

    /** The resource [rid] of asset [id], or null when either is gone. */
    fun open(id: String, rid: String): Opened?

    /** A JPEG of the asset whose longer side is at most [px], or null when none can be made. */
    fun thumbnail(id: String, px: Int): ByteArray?
}
