/*
 * Hands a delete request from a server thread to the UI and waits for the answer. ask publishes
 * the request as pending, posts a notification when no screen is visible, and blocks on a one-slot
 * queue that answer fills. On approval it sends a MediaStore trash request and polls each uri
 * until it reads as trashed. Because ask is synchronized, only one request is pending at a time,
 * and later callers wait their turn.
 */
package io.github.calnozo.snapshore.service

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.calnozo.snapshore.Hub
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Carries a laptop's delete request from the server thread to the phone's prompt and back, then
 * moves the approved items to the Trash. Only called on API 30+ (Hub checks), where the Trash
 * exists.
 */
object TrashBroker {
    /**
     * total, not ids.size, is the count the user is shown.
     */
    data class Request(val ids: List<String>, val uris: List<Uri>, val total: Int, val continuing: Boolean)

    /** The request the prompt shows, null when none waits. */
    var pending by mutableStateOf<Request?>(null)
        /**
         * Compose state, so a screen reading it recomposes when a request arrives or ends. Only
         * askUser sets it.
         */
        private set

    /** How long the laptop's request waits for an answer before it counts as keep. */
    private const val TIMEOUT_MS = 120_000L

    // 30 polls 100 ms apart: about three seconds for the Trash to show the move.
    private const val VERIFY_TRIES = 30

    // Where the prompt's answer goes; null while nothing is asked, so a late tap is dropped.
    @Volatile
    private var answers: ArrayBlockingQueue<Boolean>? = null

    /**
     * Blocks until the user answers (or the wait times out), then trashes on approval. True only
     * when every uri is in the Trash. A continuing request was approved already and is not asked.
     */
    @Synchronized
    fun ask(app: Context, ids: List<String>, uris: List<Uri>, total: Int, continuing: Boolean): Boolean {
        // A refusal, time-out or interrupt returns false before anything is trashed.
        if (!continuing && !askUser(app, Request(ids, uris, total, false))) return false
        return trash(app, uris)
    }

    /** The prompt's buttons. */
    fun answer(approve: Boolean) {
        // offer, not put: a second tap on a one-slot queue is ignored.
        answers?.offer(approve)
    }

    private fun askUser(app: Context, request: Request): Boolean {
        // A fresh queue for each request, so an answer meant for an earlier one can never approve
        // this one.
        val box = ArrayBlockingQueue<Boolean>(1)
        answers = box
        pending = request
        try {
            // Hub.uiVisible is read once: a screen that opens later shows the prompt anyway.
            if (!Hub.uiVisible) Notifications.delete(app, request.total)
            // poll returns null on time-out, which == true turns into keep. After 120 s with no
            // tap, the result is false.
            return box.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS) == true
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        } finally {
            // Cleared on every path, so a tap after the answer, the time-out or an interrupt finds
            // no queue and is dropped. The notification goes away with it.
            answers = null
            pending = null
            app.getSystemService(NotificationManager::class.java).cancel(Notifications.DELETE_ID)
        }
    }

    private fun trash(app: Context, uris: List<Uri>): Boolean {
        // An empty list counts as all trashed, and no request is sent.
        if (uris.isEmpty()) return true
        try {
            // The app holds MANAGE_MEDIA, so the system applies the request without a dialog.
            MediaStore.createTrashRequest(app.contentResolver, uris, true).send()
        } catch (_: Exception) {
            // Refused (no MANAGE_MEDIA, an item gone) or cancelled: nothing is known to be moved.
            return false
        }
        // The request is applied out of our process, so poll until every uri reads as trashed.
        // Counted in tries, not by the clock, so a clock the user sets meanwhile neither cuts the
        // wait short nor draws it out.
        repeat(VERIFY_TRIES) {
            // Every uri is queried again on each try. The result is true only once all of them
            // read as trashed within the 30 tries.
            if (uris.all { trashed(app, it) }) return true
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                return false
            }
        }
        return false
    }

    private fun trashed(app: Context, uri: Uri): Boolean {
        // Trashed rows are hidden from a plain query, so they must be asked for.
        val args = Bundle().apply { putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE) }
        return try {
            // A null cursor or one with no first row reads as not trashed.
            app.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.IS_TRASHED), args, null)
                ?.use { it.moveToFirst() && it.getInt(0) == 1 } ?: false
        } catch (_: RuntimeException) {
            // A provider that refuses the query has not shown the item trashed.
            false
        }
    }
}
