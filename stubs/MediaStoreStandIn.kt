// Stands in for Android's MediaStore content provider (authority "media"), which Robolectric lacks.
// It serves the real files of `MediaStoreStandIn.folder` (jpg/jpeg/png images, mp4 videos): their rows,
// computed from the files on each query, their bytes, and MediaStore's trash request, whose
// PendingIntent moves files into the folder's ".trash" once the app sends it. Only what the app calls
// is here.
package io.github.calnozo.snapshore.stubs

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32

class MediaStoreStandIn : ContentProvider() {
    // The selection, sort and limit that callers send are real SQL, so an in-memory SQLite table
    // answers them as MediaStore's own database would. It is refilled from the files on each query.
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL(
                "CREATE TABLE files (${FileColumns._ID} INTEGER PRIMARY KEY, ${FileColumns.DISPLAY_NAME} TEXT, " +
                    "${FileColumns.MIME_TYPE} TEXT, ${FileColumns.SIZE} INTEGER, ${FileColumns.WIDTH} INTEGER, " +
                    "${FileColumns.HEIGHT} INTEGER, ${FileColumns.DURATION} INTEGER, ${FileColumns.DATE_TAKEN} INTEGER, " +
                    "${FileColumns.DATE_MODIFIED} INTEGER, ${FileColumns.MEDIA_TYPE} INTEGER, ${FileColumns.IS_TRASHED} INTEGER)",
            )
        }
    }

    /** Moves the items of a trash request whose PendingIntent the app sent. */
    private val trashSent = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val to = if (intent.getBooleanExtra(EXTRA_TRASH, true)) File(folder, TRASH) else folder
            synchronized(this@MediaStoreStandIn) {
                to.mkdirs()
                for (uri in intent.getParcelableArrayListExtra(EXTRA_URIS, Uri::class.java).orEmpty()) {
                    val file = fileOf(uri) ?: continue
                    file.renameTo(File(to, file.name))
                }
            }
        }
    }

    override fun onCreate(): Boolean {
        // A phone applies the request out of the app's process, so the app sees the move only
        // later; the receiver runs on a thread of its own for the same reason.
        val thread = HandlerThread("media-store-trash").apply { isDaemon = true; start() }
        requireContext().registerReceiver(trashSent, IntentFilter(ACTION_TRASH), null, Handler(thread.looper), Context.RECEIVER_NOT_EXPORTED)
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        query(
            uri, projection,
            Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sort)
            },
            null,
        )

    /**
     * Of the query arguments, only selection, its args, sort order, limit and the trashed match
     * are read. The CancellationSignal, QUERY_ARG_OFFSET and other MediaStore match arguments are
     * ignored here, whereas MediaStore honours them.
     */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor = synchronized(this) {
        val q = queryArgs ?: Bundle.EMPTY
        // A single-item uri (.../file/ID, .../images/media/ID, .../video/media/ID).
        val id = uri.lastPathSegment?.toLongOrNull()
        val where = listOfNotNull(
            q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)?.let { "($it)" },
            // As on Android 11+, items in the Trash are left out unless the query asks for them.
            when (q.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT)) {
                MediaStore.MATCH_INCLUDE -> null
                MediaStore.MATCH_ONLY -> "${FileColumns.IS_TRASHED} = 1"
                else -> "${FileColumns.IS_TRASHED} = 0"
            },
            id?.let { "${FileColumns._ID} = ?" },
            when (uri.pathSegments.getOrNull(1)) {
                "images" -> "${FileColumns.MEDIA_TYPE} = ${FileColumns.MEDIA_TYPE_IMAGE}"
                "video" -> "${FileColumns.MEDIA_TYPE} = ${FileColumns.MEDIA_TYPE_VIDEO}"
                else -> null
            },
        )
        db.beginTransaction()
        try {
            db.delete("files", null, null)
            files().forEach { db.insert("files", null, row(it)) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        val limit = q.getInt(ContentResolver.QUERY_ARG_LIMIT, 0).takeIf { it > 0 }?.toString()
        // The id's "?" comes after the caller's, so its value goes after theirs.
        val args = q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS).orEmpty().toList() + listOfNotNull(id?.toString())
        db.query(
            "files", projection, where.joinToString(" AND ").ifEmpty { null },
            args.toTypedArray(), null, null,
            q.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit,
        ).apply {
            // Fills the cursor's window now, before the next query refills the table; a test
            // folder fits one window.
            count
        }
    }

    /**
     * mode is ignored and the file always opens read-only, unlike MediaStore, which opens an item
     * for writing when asked for "w" or "rw".
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri) ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other method falls through to ContentProvider.call, which returns null. MediaStore's
        // provider also answers methods such as create_write_request and create_delete_request.
        if (method != "create_trash_request" || extras == null) return super.call(method, arg, extras)
        // MediaStore.createTrashRequest sends the uris as a ClipData and is_trashed (1 to trash,
        // 0 to restore) as ContentValues.
        val clip = extras.getParcelable("clip_data", ClipData::class.java) ?: return null
        val trash = extras.getParcelable("content_values", ContentValues::class.java)
            ?.getAsInteger(FileColumns.IS_TRASHED) == 1
        // A real phone moves nothing here: it moves the items once the app sends the returned
        // PendingIntent (straight away when the app holds MANAGE_MEDIA, else after the user's
        // dialog). The stand-in's PendingIntent is a broadcast to [trashSent], which moves them.
        val intent = Intent(ACTION_TRASH).setPackage(requireContext().packageName)
            .putParcelableArrayListExtra(EXTRA_URIS, ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri }))
            .putExtra(EXTRA_TRASH, trash)
        // A request code of its own, so a later request does not get an earlier one's intent back.
        val sent = PendingIntent.getBroadcast(context, requests.incrementAndGet(), intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", sent) }
    }

    /**
     * Every uri gives null here, whereas MediaStore gives the item's MIME type.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * Nothing is created and null is returned, where MediaStore adds a row and returns its uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /**
     * Nothing is deleted and 0 rows are reported, where MediaStore removes the item and its file.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    /**
     * Nothing changes and 0 is reported. Setting is_trashed through update therefore trashes
     * nothing here, while MediaStore applies it to items the app may write.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /** The media files in the folder and in its trash. */
    private fun files() = listOf(folder, File(folder, TRASH)).flatMap { dir ->
        dir.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in MIMES }
    }

    private fun fileOf(uri: Uri): File? {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return null
        return files().firstOrNull { idOf(it) == id }
    }

    /** From the name alone, so an item keeps its id across restarts and in the trash. */
    private fun idOf(file: File) = CRC32().apply { update(file.name.toByteArray()) }.value

    private fun row(file: File) = ContentValues().apply {
        val mime = MIMES.getValue(file.extension.lowercase())
        val video = mime.startsWith("video/")
        var taken = file.lastModified()
        if (video) {
            // A damaged file is still listed, without its sizes, as MediaStore lists it.
            val (w, h, ms) = runCatching { mp4(file) }.getOrDefault(Triple(0, 0, 0L))
            put(FileColumns.WIDTH, w)
            put(FileColumns.HEIGHT, h)
            put(FileColumns.DURATION, ms)
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            put(FileColumns.WIDTH, bounds.outWidth)
            put(FileColumns.HEIGHT, bounds.outHeight)
            // EXIF keeps no zone here, so it is read in the phone's zone.
            runCatching {
                val original = ExifInterface(file).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                taken = LocalDateTime.parse(original, EXIF_DATE).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        }
        // The id is a CRC32 of the file name, so two names with the same checksum share an id.
        // MediaStore instead gives each row its own database-assigned number.
        put(FileColumns._ID, idOf(file))
        put(FileColumns.DISPLAY_NAME, file.name)
        put(FileColumns.MIME_TYPE, mime)
        put(FileColumns.SIZE, file.length())
        put(FileColumns.DATE_TAKEN, taken)
        put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
        put(FileColumns.MEDIA_TYPE, if (video) FileColumns.MEDIA_TYPE_VIDEO else FileColumns.MEDIA_TYPE_IMAGE)
        // Trashed state comes only from lying in the ".trash" subfolder. MediaStore keeps an
        // is_trashed flag on the row, and the trashed file keeps its place under a prefixed name.
        put(FileColumns.IS_TRASHED, if (file.parentFile?.name == TRASH) 1 else 0)
    }

    /** Width and height from the first 'tkhd' that has them, and duration in ms from 'mvhd'. */
    private fun mp4(file: File): Triple<Int, Int, Long> {
        var w = 0
        var h = 0
        var ms = 0L
        RandomAccessFile(file, "r").use { f ->
            fun walk(from: Long, to: Long) {
                var at = from
                while (at + 8 <= to) {
                    f.seek(at)
                    var size = f.readInt().toLong() and 0xffffffffL
                    val type = ByteArray(4).also { f.readFully(it) }.decodeToString()
                    var body = at + 8
                    // Size 1 means a 64-bit size follows; 0 means the box runs to the end.
                    if (size == 1L) size = f.readLong().also { body += 8 } else if (size == 0L) size = to - at
                    if (size < body - at) return
                    when (type) {
                        "moov", "trak" -> walk(body, at + size)
                        "mvhd" -> {
                            val v1 = f.readInt() ushr 24 == 1
                            f.skipBytes(if (v1) 16 else 8)
                            val scale = f.readInt()
                            val length = if (v1) f.readLong() else f.readInt().toLong() and 0xffffffffL
                            if (scale > 0) ms = length * 1000 / scale
                        }
                        // Width and height close the box, as 16.16 fixed-point numbers.
                        "tkhd" -> if (w == 0) {
                            f.seek(at + size - 8)
                            w = f.readInt() ushr 16
                            h = f.readInt() ushr 16
                        }
                    }
                    at += size
                }
            }
            walk(0, f.length())
        }
        return Triple(w, h, ms)
    }

    companion object {
        /** The folder whose files are the phone's media; set before the provider is set up. */
        lateinit var folder: File
        private const val TRASH = ".trash"
        private const val ACTION_TRASH = "io.github.calnozo.snapshore.stubs.TRASH"
        private const val EXTRA_URIS = "uris"
        private const val EXTRA_TRASH = "trash"
        private val requests = AtomicInteger()
        private val MIMES = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "mp4" to "video/mp4")
        private val EXIF_DATE = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")
    }
}
