/*
 * Serves the Library interface from MediaStore's Files collection. Every lookup ends in query(),
 * which puts the image/video type filter and its two arguments in front of any other condition, so
 * an id of any other kind of file is never found. page() turns a decoded cursor into a keyset
 * condition and fetches one row too many. The other lookups resolve an id to a Row through row().
 * Pictures come from a two-pass power-of-two decode for images or a single frame for videos, and
 * both are then passed through fit(). created uses the phone's zone, modified uses UTC.
 */
package io.github.calnozo.snapshore.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import io.github.calnozo.snapshore.server.Asset
import io.github.calnozo.snapshore.server.Library
import io.github.calnozo.snapshore.server.Resource
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

/**
 * The phone's photos and videos, read from MediaStore's Files collection: images and videos only,
 * newest taken first, each with one resource, the original file ([RID]). Items in the Trash are
 * not listed, because MediaStore leaves them out unless a query asks for them.
 *
 * Pages are keyset pages: the cursor names the last row's date taken and id, so an item trashed
 * or added between two pages neither shifts nor repeats the rest.
 */
class MediaStoreLibrary(private val context: Context) : Library {
    private val resolver = context.contentResolver

    /** One Files row with the columns of [PROJECTION]. */
    private class Row(c: Cursor) {
        /**
         * The indexes follow PROJECTION's order, so the two must change together.
         */
        val id = c.getLong(0)
        val name: String? = c.getString(1)
        val mime: String? = c.getString(2)
        val size = c.getLong(3)
        val width = c.getInt(4)
        val height = c.getInt(5)
        val durationMs = c.getLong(6)

        /** MediaStore leaves it null for a file whose metadata holds no date. */
        val taken: Long? = if (c.isNull(7)) null else c.getLong(7)
        val modifiedSec = c.getLong(8)
        /**
         * Any media type other than video counts as a photo here. The type filter leaves only
         * these two.
         */
        val video = c.getInt(9) == FileColumns.MEDIA_TYPE_VIDEO
    }

    override fun page(after: String?, limit: Int): Library.Page {
        // A cursor that does not decode throws IllegalArgumentException out of page to its caller.
        val key = after?.let(::decode)
        // Undated rows come after every dated one (SQLite sorts null lowest), so a dated key still
        // lets them through, and an undated key goes on among them by id alone.
        val (where, args) = when {
            key == null -> TYPES to emptyList()
            // An undated key such as (null, 42) goes on with undated rows whose id is below 42. A
            // dated key such as (1000, 42) takes rows taken before 1000, rows taken at 1000 with
            // an id below 42, and then every undated row.
            key.first == null -> "$TYPES AND $TAKEN IS NULL AND $ID < ?" to listOf("${key.second}")
            else -> "$TYPES AND ($TAKEN < ? OR ($TAKEN = ? AND $ID < ?) OR $TAKEN IS NULL)" to
                listOf("${key.first}", "${key.first}", "${key.second}")
        }
        // One row more than asked tells whether another page follows.
        val rows = rows(FILES, where, args, "$TAKEN DESC, $ID DESC", limit + 1)
        // With limit 20, a 21st row means there is more: the 20th shown row's key becomes next.
        // With 20 rows or fewer, next is null.
        val shown = rows.take(limit)
        // The cursor names the last shown row, not the extra one, so the extra row starts the next
        // page.
        val next = if (rows.size > limit) shown.last().let { encode(it.taken, it.id) } else null
        return Library.Page(shown.map(::asset), next)
    }

    /**
     * Null for an id that is not a number or that names no image or video.
     */
    override fun asset(id: String): Asset? = row(id)?.let(::asset)

    override fun open(id: String, rid: String): Library.Opened? {
        // Each item has only the one resource, so any other rid names nothing.
        if (rid != RID) return null
        val row = row(id) ?: return null
        val uri = uriOf(row)
        return object : Library.Opened {
            // Size and type are taken when open is called, from the row as it was queried then.
            override val size = row.size
            override val mime = row.mime ?: FALLBACK_MIME

            // MediaStore bumps date_modified when the file is rewritten; the size catches a
            // rewrite within the same second.
            override val etag = "\"${row.id}-${row.modifiedSec}-${row.size}\""

            // Every call opens its own descriptor, so two inputs from one Opened read
            // independently. start is a byte offset: 1000 starts the stream at the file's byte
            // 1000.
            override fun input(start: Long): InputStream {
                // A null descriptor is turned into FileNotFoundException naming the uri.
                val fd = resolver.openFileDescriptor(uri, "r") ?: throw FileNotFoundException("$uri")
                // The stream owns the descriptor and closes it; positioning the channel seeks
                // instead of reading the skipped bytes.
                return ParcelFileDescriptor.AutoCloseInputStream(fd).apply { channel.position(start) }
            }

            // Each input holds its own descriptor, so there is nothing left to close here.
            override fun close() {}
        }
    }

    override fun thumbnail(id: String, px: Int): ByteArray? {
        val bitmap = bitmap(id, px) ?: return null
        // JPEG at quality 85. Null comes only from bitmap returning null.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    }

    /** The Images or Video media uri of a listed item, what MediaStore's trash request takes. */
    fun uriOf(id: String): Uri? = row(id)?.let(::uriOf)

    /** Tells [each] the id and [Asset.modified] of every listed item. */
    fun versions(each: (id: String, modified: String) -> Unit) {
        // No sort and no limit, so every listed image and video is reported once.
        query(FILES, arrayOf(FileColumns._ID, FileColumns.DATE_MODIFIED), TYPES, emptyList(), null, null)?.use { c ->
            while (c.moveToNext()) each("${c.getLong(0)}", modified(c.getLong(1)))
        }
    }

    /** The item's picture, its longer side at most [px]; null when it cannot be decoded. */
    fun bitmap(id: String, px: Int): Bitmap? {
        val row = row(id) ?: return null
        val uri = uriOf(row)
        if (row.video) return frame(uri, px)
        // The first pass reads only the dimensions, so no pixels are held.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val longer = maxOf(bounds.outWidth, bounds.outHeight)
        // A stream that cannot be opened or decoded leaves the bounds at zero or below, and the
        // item gets no picture.
        if (longer <= 0) return null
        // The largest power of two that still leaves at least px decodes a fraction of the
        // pixels; the exact size comes from scaling after.
        var sample = 1
        // Example: a longer side of 4000 with px 512. A sample of 2 leaves 2000 and 4 leaves 1000,
        // both at least 512. A sample of 8 would leave 500, so the loop stops at 4, and fit then
        // scales 1000 down to 512.
        while (longer / (sample * 2) >= px) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second open, because the first pass consumed its stream.
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        return decoded?.let { fit(it, px) }
    }

    private fun frame(uri: Uri, px: Int): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val frame = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // Asks the platform for a frame already scaled to fit px by px. fit still runs
                // after, and before API 27 the full-size frame depends on it.
                retriever.getScaledFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, px, px)
            } else {
                retriever.frameAtTime
            }
            frame?.let { fit(it, px) }
        } catch (_: RuntimeException) {
            // A file the platform cannot read gets no picture rather than failing the caller.
            null
        } finally {
            // Released on every path, including after a caught failure.
            retriever.release()
        }
    }

    private fun fit(bitmap: Bitmap, px: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        // Already small enough: the same bitmap comes back and is never enlarged.
        if (longer <= px) return bitmap
        // Integer division rounds down, so the longer side lands on px exactly and never above.
        val w = (bitmap.width.toLong() * px / longer).toInt().coerceAtLeast(1)
        // Example: 4000×3000 at px 512 gives 512×384. The Long multiply keeps width times px from
        // overflowing Int, and a very thin image, say 10000×1, still gets a height of 1 rather
        // than 0.
        val h = (bitmap.height.toLong() * px / longer).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, w, h, true)
    }

    /**
     * Dates taken are milliseconds and date_modified is seconds, hence the times 1000. Duration
     * goes from milliseconds to seconds, so 90500 becomes 90.5. A row with no name is named by its
     * id.
     */
    private fun asset(row: Row) = Asset(
        id = "${row.id}",
        kind = if (row.video) "video" else "photo",
        // Shown in the phone's own zone, so the Photos tab's months are the user's months. A file
        // without a date taken is dated by its last change.
        created = ISO.format(OffsetDateTime.ofInstant(Instant.ofEpochMilli(row.taken ?: (row.modifiedSec * 1000)), ZoneId.systemDefault())),
        modified = modified(row.modifiedSec),
        width = row.width,
        height = row.height,
        duration = if (row.video) row.durationMs / 1000.0 else null,
        resources = listOf(Resource(RID, row.name ?: "${row.id}", row.mime ?: FALLBACK_MIME, row.size)),
    )

    /**
     * In UTC rather than the phone's zone: safe marks compare this text, and a trip across time
     * zones must not make every item look edited.
     */
    private fun modified(seconds: Long) = ISO.format(OffsetDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneOffset.UTC))

    /**
     * The collection is chosen by the row's media type, since the Files uri is not what the
     * callers of uriOf take.
     */
    private fun uriOf(row: Row): Uri = ContentUris.withAppendedId(
        if (row.video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        row.id,
    )

    private fun row(id: String): Row? {
        // Ids are MediaStore row ids; anything else names no item.
        val n = id.toLongOrNull() ?: return null
        // The type filter still applies to the single-row uri, so the id of a non-media file gives
        // null. For example, "abc" returns null above, before any query.
        return rows(ContentUris.withAppendedId(FILES, n), TYPES, emptyList(), null, 1).firstOrNull()
    }

    /**
     * A null cursor gives an empty list, the same as no match.
     */
    private fun rows(uri: Uri, where: String, args: List<String>, sort: String?, limit: Int): List<Row> =
        query(uri, PROJECTION, where, args, sort, limit)?.use { c ->
            // The limit is read off here too: phones before Android 11 ignore QUERY_ARG_LIMIT.
            buildList { while (size < limit && c.moveToNext()) add(Row(c)) }
        } ?: emptyList()

    private fun query(uri: Uri, projection: Array<String>, where: String, args: List<String>, sort: String?, limit: Int?): Cursor? {
        // Values go as selection arguments, never into the SQL text.
        val extras = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where)
            // TYPE_ARGS go first because every where clause begins with TYPES's two placeholders;
            // args then fill the rest in order.
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, (TYPE_ARGS + args).toTypedArray())
            sort?.let { putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, it) }
            limit?.let { putInt(ContentResolver.QUERY_ARG_LIMIT, it) }
        }
        return resolver.query(uri, projection, extras, null)
    }

    /**
     * The text is "taken:id", with an empty taken for an undated row, as in ":42". It is then
     * base64url-encoded without padding.
     */
    private fun encode(taken: Long?, id: Long) =
        Base64.getUrlEncoder().withoutPadding().encodeToString("${taken ?: ""}:$id".toByteArray())

    /** The cursor's date taken (null for an undated row) and id; IllegalArgumentException if unreadable. */
    private fun decode(cursor: String): Pair<Long?, Long> {
        // The decoder and toLong both throw IllegalArgumentException (NumberFormatException is one).
        val parts = String(Base64.getUrlDecoder().decode(cursor)).split(':')
        // Splitting ":42" gives "" and "42", still two parts; any other count is refused.
        require(parts.size == 2) { "not a cursor" }
        // An empty first part becomes null, the undated key that page handles as its own case.
        return parts[0].ifEmpty { null }?.toLong() to parts[1].toLong()
    }

    companion object {
        /** The one resource of each item: its original file. */
        const val RID = "orig"
        private const val FALLBACK_MIME = "application/octet-stream"
        private const val ID = FileColumns._ID
        private const val TAKEN = MediaStore.MediaColumns.DATE_TAKEN
        private val FILES: Uri = MediaStore.Files.getContentUri("external")
        /**
         * Its two placeholders are filled by TYPE_ARGS in query().
         */
        private const val TYPES = "${FileColumns.MEDIA_TYPE} IN (?, ?)"
        private val TYPE_ARGS = listOf("${FileColumns.MEDIA_TYPE_IMAGE}", "${FileColumns.MEDIA_TYPE_VIDEO}")
        private val PROJECTION = arrayOf(
            ID,
            FileColumns.DISPLAY_NAME,
            FileColumns.MIME_TYPE,
            FileColumns.SIZE,
            FileColumns.WIDTH,
            FileColumns.HEIGHT,
            MediaStore.MediaColumns.DURATION,
            TAKEN,
            FileColumns.DATE_MODIFIED,
            FileColumns.MEDIA_TYPE,
        )
        /**
         * Writes the offset with the time, so UTC text ends in "Z".
         */
        private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    }
}
