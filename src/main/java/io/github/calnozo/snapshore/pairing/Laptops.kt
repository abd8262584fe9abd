/*
 * Keeps the paired laptops in memory and mirrors them to a JSON file. The constructor loads the
 * file once. add and forget change the list and rewrite the file under the object's lock, and find
 * matches a sent token against every stored one. Callers and onChange only ever receive copies,
 * and the listener runs after the lock is released, so it may call back in.
 */
package io.github.calnozo.snapshore.pairing

import io.github.calnozo.snapshore.core.Json
import java.io.File
import java.security.MessageDigest

/**
 * The paired laptops, kept in [file] as a JSON array of `{id, name, token, paired}` in the order
 * they paired. A laptop that pairs again replaces its old entry, and with it its old token.
 */
class Laptops(private val file: File) {
    data class Laptop(
        val id: String,
        val name: String,
        val token: String,
        /** Epoch ms of the pairing. */
        val paired: Long,
    )

    /**
     * Guarded by this object's monitor in every method except load, which runs only from the
     * constructor.
     */
    private val list = ArrayList<Laptop>()

    /** Called with the new list after every change. */
    @Volatile
    var onChange: ((List<Laptop>) -> Unit)? = null

    init {
        load()
    }

    fun add(id: String, name: String, token: String): Laptop {
        // A laptop that sent no name is still shown as something.
        val laptop = Laptop(id, name.ifBlank { id }, token, System.currentTimeMillis())
        // The remove, append and save happen as one step under the lock, so two concurrent adds
        // for the same id cannot leave two entries. The copy taken here is what the listener sees.
        val all = synchronized(this) {
            list.removeAll { it.id == id }
            list.add(laptop)
            save()
            list.toList()
        }
        onChange?.invoke(all)
        return laptop
    }

    /** The laptop holding [token], or null. */
    @Synchronized
    fun find(token: String): Laptop? {
        val sent = token.toByteArray()
        // Each comparison takes constant time, so timing says nothing about how much of a token matched.
        return list.firstOrNull { MessageDigest.isEqual(it.token.toByteArray(), sent) }
    }

    fun forget(id: String) {
        val all = synchronized(this) {
            // removeAll returns false when no entry had this id, so forgetting an unknown laptop
            // neither rewrites the file nor notifies.
            if (!list.removeAll { it.id == id }) return
            save()
            list.toList()
        }
        onChange?.invoke(all)
    }

    @Synchronized
    fun all(): List<Laptop> = list.toList()

    private fun load() {
        if (!file.exists()) return
        try {
            val root = Json.parse(file.readText()) as? List<*> ?: return
            for (entry in root) {
                val m = entry as? Map<*, *> ?: continue
                val id = m["id"] as? String ?: continue
                val token = m["token"] as? String ?: continue
                // Entries without a string id or token are skipped. A missing name becomes empty,
                // and paired is read as a Double and truncated, with any other type giving 0.
                list.add(Laptop(id, (m["name"] as? String).orEmpty(), token, (m["paired"] as? Double)?.toLong() ?: 0L))
            }
        } catch (_: Exception) {
            // Unreadable: start with no laptops; each pairs again.
            list.clear()
        }
    }

    private fun save() {
        // The list is written to a sibling .tmp file first, so the existing file stays whole until
        // the rename.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(
            Json.write(
                list.map { linkedMapOf("id" to it.id, "name" to it.name, "token" to it.token, "paired" to it.paired) },
            ),
        )
        // As in SafeMarks: replace by rename, deleting first where renameTo will not overwrite.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
