package io.github.calnozo.snapshore.server

import io.github.calnozo.snapshore.core.Json
import java.io.File

/**
 * Per laptop, the last complete list of id -> modified pairs it reported,
 * kept on disk in [file].
 *
 * Lists arrive in pages; a list only replaces the stored one once all of its
 * pages have arrived.
 */
class SafeMarks(private val file: File) {
    private class Lists(
        /** The last complete list: modified value keyed by id. */
        var used: Map<String, String> = emptyMap(),
    ) {
        /** Pairs reported so far while a list is still arriving. */
        var waiting: HashMap<String, String>? = null

        /** The operation [waiting] was collecting pairs for. */
        var op: String = ""

        /** How many pairs that operation needs before it is complete. */
        var total: Int = 0
    }

    private val lists = HashMap<String, Lists>()

    /** Called after [laptopsFor]'s answer may have changed. */
    @Volatile
    var onChange: (() -> Unit)? = null

    init {
        load()
    }

    /**
     * Adds one page of a laptop's list.
     *
     * A page from a different operation than the one being collected starts
     * that laptop's collection over. Once [total] pairs are in, the list
     * replaces the stored one and is saved.
     *
     * @return whether the list is now complete
     */
    fun receive(
        laptop: String,
        items: List<Pair<String, String>>,
        op: String,
        total: Int,
    ): Boolean {
        val finished = synchronized(this) {
            val l = lists.getOrPut(laptop) { Lists() }
            // A missing collection or a page from another operation discards whatever was
            // collected so far and starts fresh with this page's total.
            if (l.waiting == null || l.op != op) {
                l.waiting = HashMap()
                l.op = op
                l.total = total
            }
            val w = l.waiting!!
            for ((k, v) in items) w[k] = v
            // Pairs are keyed by id, so a repeated id counts once. A total of 0 completes on the
            // first page, even an empty one.
            val done = w.size >= l.total
            if (done) {
                // The collected map becomes the stored list directly; clearing waiting means later
                // pages never modify it.
                l.used = w
                l.waiting = null
                l.op = ""
                save()
            }
            done
        }
        // The callback runs after the lock is released, so it can take time or call back in
        // without blocking other callers.
        if (finished) onChange?.invoke()
        return finished
    }

    fun forget(laptop: String) {
        val gone = synchronized(this) {
            val had = lists.remove(laptop) != null
            if (had) save()
            had
        }
        if (gone) onChange?.invoke()
    }

    /** The laptops whose last complete list maps [id] to [modified], sorted. */
    @Synchronized
    fun laptopsFor(id: String, modified: String): List<String> =
        lists.filter { it.value.used[id] == modified }.keys.sorted()

    private fun load() {
        if (!file.exists()) return
        try {
            // Anything but a JSON object at the top level leaves nothing stored.
            val root = Json.parse(file.readText()) as? Map<*, *> ?: return
            for ((key, map) in root) {
                // A key that is not a string throws here, and the catch below drops everything
                // loaded.
                val laptop = key as String
                // Entries that are not objects are skipped, and values that are not strings are
                // dropped.
                val used = (map as? Map<*, *> ?: continue)
                    .mapNotNull { (k, v) ->
                        val id = k as String
                        (v as? String)?.let { id to it }
                    }
                    .toMap()
                lists[laptop] = Lists(used = used)
            }
        } catch (_: Exception) {
            // Unreadable: start with nothing stored.
            lists.clear()
        }
    }

    private fun save() {
        // Writing to a side file first means a failed write leaves the previous file whole.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(Json.write(lists.mapValues { it.value.used }))
        // renameTo may refuse to replace an existing file; deleting first leaves a brief moment
        // with no file.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
