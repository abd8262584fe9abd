package io.github.calnozo.snapshore.server

import io.github.calnozo.snapshore.pairing.Pairing
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor

/**
 * Handles delete requests. Items are grouped by asset and approved as a
 * whole: every resource must be on the phone now and its on-phone hash
 * must equal what the client sent, or the asset is kept.
 */
class DeleteHandler(
    private val library: Library,
    private val trash: Trash,
    private val clock: () -> Long = System::currentTimeMillis,
) : Api.Deleter {
    /**
     * An operation id plus the total the user is asked about. Requests that
     * carry the id of an operation already approved on the phone can continue
     * that approval.
     */
    data class Operation(val id: String, val total: Int)

    /** Asks the user on the phone whether the given assets may be deleted. */
    fun interface Trash {
        fun ask(
            ids: List<String>,
            total: Int,
            continuing: Boolean,
        ): Boolean
    }

    data class Item(val id: String, val rid: String, val sha256: String)

    /** The one delete in flight at a time. The phone answers one prompt. */
    private val busy = AtomicBoolean(false)

    // What the user last approved and has not yet spent.
    private var approved: String? = null
    private var approvedUntil = 0L
    private var remaining = 0

    override fun delete(
        body: Map<String, Any?>,
        out: OutputStream,
    ) {
        // Parsing happens before the flag is taken, so a malformed body fails with 400 and never
        // holds up another delete.
        val items = parse(body)
        val op = operation(body)
        if (!busy.compareAndSet(false, true)) {
            throw HttpException(
                409,
                "busy",
                "Another delete is waiting for an answer on the phone.",
            )
        }
        try {
            // The whole asset check and hashing run while the busy flag is held, so a second
            // request gets 409 instead of hashing the same files in parallel.
            val (trashed, kept) = decide(items, library::asset, ::hashOf)
            val keptJson = kept.map { linkedMapOf("id" to it.first, "reason" to it.second) }
            // When nothing verifies, the phone is not asked and the grant is left as it was. The
            // reply still lists every kept asset.
            if (trashed.isNotEmpty()) {
                // A request continues a grant only with the same id, within the unspent count and
                // before it lapses. For example, total 300 with 200 trashed leaves 100. A later
                // batch of 100 continues, but a batch of 150 asks again.
                val continues =
                    op != null &&
                        op.id == approved &&
                        trashed.size <= remaining &&
                        clock() <= approvedUntil
                // The prompt shows at least this batch's size, because a declared total smaller
                // than the verified assets would understate the delete.
                if (!trash.ask(trashed, maxOf(op?.total ?: 0, trashed.size), continues)) {
                    // Cancelled invalidates whatever was approved before it.
                    approved = null
                    throw HttpException(
                        409,
                        "cancelled",
                        "The delete was cancelled on the phone. Nothing was deleted.",
                    )
                }
                // A delete with no operation clears any earlier grant, so it cannot be continued
                // afterwards.
                if (op == null) {
                    approved = null
                } else {
                    if (!continues) {
                        approved = op.id
                        remaining = op.total
                    }
                    // The grant counts what it moves.
                    remaining -= trashed.size
                    // Each approved batch restarts the two-minute window, whether it was asked
                    // fresh or continued.
                    approvedUntil = clock() + APPROVAL_MS
                }
            }
            Http.writeJson(
                out,
                200,
                linkedMapOf<String, Any?>("deleted" to trashed, "kept" to keptJson),
            )
        } finally {
            busy.set(false)
        }
    }

    /** On-phone SHA-256 of the content the client checked. */
    private fun hashOf(
        assetId: String,
        rid: String,
    ): String? {
        val opened = library.open(assetId, rid) ?: return null
        val digest = MessageDigest.getInstance("SHA-256")
        // A 1 MiB buffer is reused for every read of the stream.
        val buf = ByteArray(Api.CHUNK)
        opened.use {
            it.input(0).use { stream ->
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
        }
        return Pairing.hex(digest.digest())
    }

    companion object {
        const val MAX_ITEMS = 500

        /** How long one answer on the phone stands for later requests of the same operation. */
        const val APPROVAL_MS = 120_000L
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val OPERATION_ID = Regex("^[0-9a-f-]{1,64}$")

        /** The operation a request declares, or null when it declares none. */
        fun operation(body: Map<String, Any?>): Operation? {
            val raw = body["operation"] ?: return null
            val op = raw as? Map<*, *> ?: throw badOperation()
            val id = op["id"] as? String ?: throw badOperation()
            val total = op["total"] as? Number ?: throw badOperation()
            // JSON numbers may arrive as doubles, so 3.0 is accepted and 3.5 is rejected. The
            // range check runs before toInt so it cannot overflow.
            val whole = total.toDouble()
            if (!OPERATION_ID.matches(id) ||
                whole < 1 || whole > Int.MAX_VALUE || whole != floor(whole)
            ) {
                throw badOperation()
            }
            return Operation(id, whole.toInt())
        }

        private fun badOperation() = HttpException(400, "bad_request", "An operation needs an id and a whole number total of at least 1.")

        fun parse(body: Map<String, Any?>): List<Item> {
            val raw = body["items"] as? List<*> ?: throw bad()
            if (raw.isEmpty() || raw.size > MAX_ITEMS) {
                throw HttpException(400, "bad_request", "A delete carries 1 to $MAX_ITEMS items.")
            }
            return raw.map { o ->
                val m = o as? Map<*, *> ?: throw bad()
                val id = m["id"] as? String ?: throw bad()
                val rid = m["rid"] as? String ?: throw bad()
                val sha = m["sha256"] as? String ?: throw bad()
                if (!Api.ID.matches(id) ||
                    !Api.RID.matches(rid) ||
                    !HEX64.matches(sha)
                ) {
                    throw bad()
                }
                Item(id, rid, sha)
            }
        }

        private fun bad() =
            HttpException(
                400,
                "bad_request",
                "Each item needs an id, a rid and a 64-character sha256.",
            )

        /**
         * Pure decision: which assets verify and which do not, and why. An
         * asset is approved only as a whole: all of its resources present
         * now and each hashing to the claim. Anything else keeps the whole
         * asset with a reason.
         */
        fun decide(
            items: List<Item>,
            asset: (String) -> Asset?,
            hash: (String, String) -> String?,
        ): Pair<List<String>, List<Pair<String, String>>> {
            val byAsset = linkedMapOf<String, MutableMap<String, String>>()
            for (item in items) {
                // If the same rid appears twice for one asset, the later sha256 wins. Assets keep
                // their first-seen order.
                byAsset.getOrPut(item.id) { HashMap() }[item.rid] = item.sha256
            }
            val trashed = ArrayList<String>()
            val kept = ArrayList<Pair<String, String>>()
            for ((id, listed) in byAsset) {
                val failure: String? =
                    when (val phoneAsset = asset(id)) {
                        null -> {
                            "not_found"
                        }

                        else -> {
                            val phoneRids = phoneAsset.resources.map { it.rid }.toSet()
                            when {
                                // Exact set: the listed resources must be
                                // exactly those the phone has.
                                phoneRids != listed.keys -> {
                                    "incomplete"
                                }

                                // A resource that cannot be opened hashes to null, which never
                                // equals a listed sha256. This check stops hashing at the first
                                // mismatch.
                                phoneAsset.resources.any { hash(id, it.rid) != listed[it.rid] } -> {
                                    "hash_mismatch"
                                }

                                else -> {
                                    null
                                }
                            }
                        }
                    }
                if (failure == null) trashed += id else kept += id to failure
            }
            return trashed to kept
        }
    }
}
