/*
 * Checks TrashBroker.ask in its two modes under Robolectric. With false as its last argument, ask
 * blocks until TrashBroker.answer is called. While it waits, the request is visible as
 * TrashBroker.pending and one notification is posted; answering false makes ask return false and
 * clears both. With true, ask returns without any answer, and it gives true only when every uri
 * was moved, checked against MediaStoreStandIn serving a temporary folder's real files.
 */
package io.github.calnozo.snapshore.service

import android.app.Application
import android.app.NotificationManager
import android.content.ContentUris
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.stubs.MediaStoreStandIn
import java.io.File
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrashBrokerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    // Off screen (Hub outlives a test in a shared sandbox).
    @Before fun setUp() { Hub.onScreen(false) }

    @Test
    fun keepAnswersFalseAndClearsTheRequest() {
        // ask blocks until answer is called, so it runs in a FutureTask on its own thread; on the
        // test thread, answer could never be reached.
        val asked = FutureTask { TrashBroker.ask(app, listOf("7"), listOf(ContentUris.withAppendedId(images, 7)), 3, false) }
        Thread(asked).start()
        // The request shows before the notification is posted, so wait for both.
        repeat(200) { if (TrashBroker.pending == null || notes.isEmpty()) Thread.sleep(10) }
        // The request keeps the ids and the total exactly as given: total is 3 here, although only
        // one uri is passed.
        assertEquals(listOf("7") to 3, TrashBroker.pending?.let { it.ids to it.total })
        // The delete notification is up while it waits, and gone after.
        assertEquals(1, notes.size)
        TrashBroker.answer(false)
        // The 5 s bound turns an ask that answer never releases into a TimeoutException instead of
        // a hung test.
        assertFalse(asked.get(5, TimeUnit.SECONDS))
        assertNull(TrashBroker.pending)
        assertEquals(0, notes.size)
    }

    @Test
    fun continuingIsNotAskedAndIsTrueOnlyWhenEveryItemWent() {
        // The folder must be set before setupContentProvider, because the provider reads it on
        // every query and call.
        MediaStoreStandIn.folder = tmp.newFolder()
        listOf("a.jpg", "b.jpg").forEach { File(MediaStoreStandIn.folder, it).writeBytes(byteArrayOf(1)) }
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // The test does not choose the ids: it looks each one up by display name from the
        // provider's query.
        fun uri(name: String) = app.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID), "_display_name = ?", arrayOf(name), null)!!
            .use { it.moveToFirst(); ContentUris.withAppendedId(images, it.getLong(0)) }
        val a = uri("a.jpg")
        val b = uri("b.jpg")

        // One uri is given and total is 1, and that file exists, so every item goes and ask gives
        // true.
        assertTrue(TrashBroker.ask(app, listOf("a"), listOf(a), 1, true))
        // One item the store does not hold: b goes, but the answer is false.
        assertFalse(TrashBroker.ask(app, listOf("b", "x"), listOf(b, ContentUris.withAppendedId(images, 1)), 2, true))
    }
}
