package io.github.calnozo.snapshore.gallery

import android.graphics.Bitmap
import android.provider.MediaStore
import io.github.calnozo.snapshore.stubs.MediaStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class MediaStoreLibraryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var lib: MediaStoreLibrary

    private fun at(text: String) = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, p -> all + p }
        return ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    }

    @Before
    fun setUp() {
        val dir = tmp.newFolder("DCIM")
        // a and b share a second, so paging must tell them apart by id.
        for ((name, w, time) in listOf(Triple("a.jpg", 300, "2024-03-10T12:00"), Triple("b.jpg", 120, "2024-03-10T12:00"), Triple("c.jpg", 200, "2024-05-20T12:00"))) {
            val file = File(dir, name)
            file.outputStream().use { Bitmap.createBitmap(w, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file.setLastModified(at(time))
        }
        // mvhd: timescale 1000, duration 2500; tkhd: 320 x 240 in 16.16 at its end.
        val mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2500).array())
        val tkhd = box("tkhd", ByteBuffer.allocate(84).apply { position(76); putInt(320 shl 16); putInt(240 shl 16) }.array())
        File(dir, "clip.mp4").apply {
            writeBytes(box("ftyp", "isom".toByteArray(), ByteArray(4)) + box("moov", mvhd, box("trak", tkhd)))
            setLastModified(at("2024-05-21T12:00"))
        }
        MediaStoreStandIn.folder = dir
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        lib = MediaStoreLibrary(RuntimeEnvironment.getApplication())
    }

    @Test
    fun listsPhotosAndVideosInPagesNewestFirst() {
        val first = lib.page(null, 2)
        val second = lib.page(first.next, 2)
        assertNull(second.next)
        val all = first.assets + second.assets
        assertEquals(listOf("video", "photo", "photo", "photo"), all.map { it.kind })
        val created = all.map { OffsetDateTime.parse(it.created).toInstant() }
        assertEquals(created.sortedDescending(), created)
        assertEquals(2.5, all[0].duration)
        assertEquals(320 to 240, all[0].width to all[0].height)
        assertThrows(IllegalArgumentException::class.java) { lib.page("bm90IGEgY3Vyc29y", 2) }
    }

    @Test
    fun pagesOfOneKeepItemsThatShareADateAndVersionsMatchTheAssets() {
        val seen = mutableListOf<Pair<String, String>>()
        var next: String? = null
        do {
            val page = lib.page(next, 1)
            seen += page.assets.map { it.id to it.modified }
            next = page.next
        } while (next != null)
        assertEquals(4, seen.toSet().size)
        // The Home and Photos counts compare safe marks against these, so they must agree.
        val versions = mutableListOf<Pair<String, String>>()
        lib.versions { id, modified -> versions += id to modified }
        assertEquals(seen.toSet(), versions.toSet())
    }

    @Test
    fun etagChangesWhenTheFileDoes() {
        val a = lib.page(null, 10).assets.first { it.resources[0].name == "a.jpg" }
        val before = lib.open(a.id, "orig")!!.use { it.etag }
        File(MediaStoreStandIn.folder, "a.jpg").apply {
            appendBytes(ByteArray(10))
            setLastModified(at("2024-06-01T09:00"))
        }
        assertNotEquals(before, lib.open(a.id, "orig")!!.use { it.etag })
        assertNull(lib.open(a.id, "other"))
    }
}
