/*
 * Makes the six-digit pairing code, replaces it once it expires, and checks a laptop's HMAC proof
 * against it. On success it issues a random 32-byte token and the phone's reply. current and
 * attempt share the code, the run of wrong proofs and the lock deadline under the object's
 * monitor. attempt calls current first, so an expired code is replaced before any proof is
 * checked. Listeners and the reply's HMAC run outside the lock.
 */
package io.github.calnozo.snapshore.pairing

import io.github.calnozo.snapshore.ui.HomeState
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The code shown on the phone, and the check of a laptop's proof that it read it.
 *
 * The code never crosses the network. With `key` = the code's six digits without the '-', as
 * UTF-8, a laptop sends
 * `proof = hex(HMAC-SHA256(key, "snapshore-pair\n" + laptopId + "\n" + fingerprint))`
 * and the phone answers
 * `reply = hex(HMAC-SHA256(key, "snapshore-reply\n" + laptopId + "\n" + fingerprint))`,
 * where fingerprint is the lower-case hex SHA-256 of the certificate the laptop saw. A relay with
 * its own certificate therefore cannot pass a proof on, and the reply shows the laptop that the
 * phone knows the code too.
 *
 * Six digits are guessable in bulk, so after [MAX_WRONG] wrong proofs in a row every attempt is
 * refused for [LOCK_MS].
 */
class Pairing(
    private val fingerprint: String,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    data class Code(
        /** Six digits as "123-456", the halves that the Home tab shows apart. */
        val text: String,
        /** Epoch ms. */
        val expiresAt: Long,
    )

    /**
     * Paired carries the new token for the caller to keep and the reply for the laptop. Locked
     * gives whole seconds, rounded up.
     */
    sealed class Result {
        data class Paired(val token: String, val reply: String) : Result()
        object BadCode : Result()
        data class Locked(val retryAfterSeconds: Int) : Result()
    }

    /** Told each time [current] replaces an expired code. */
    @Volatile
    var onNewCode: ((Code) -> Unit)? = null

    private val random = SecureRandom()
    /**
     * Declared after random, which newCode uses, so random is already set when the first code is
     * drawn at construction.
     */
    private var code = newCode()
    private var wrong = 0
    private var lockedUntil = 0L

    /** The code in force, replaced by a fresh one once it has expired. */
    fun current(): Code {
        val (inForce, fresh) = synchronized(this) {
            // A code counts as expired at its own expiresAt instant, not just after it.
            val fresh = clock() >= code.expiresAt
            if (fresh) code = newCode()
            code to fresh
        }
        // The listener runs outside the lock, so it may take its time or call back in.
        if (fresh) onNewCode?.invoke(inForce)
        return inForce
    }

    /** Checks [proof] against the code in force; a right one yields a new token. */
    fun attempt(laptopId: String, proof: String): Result {
        // The digits are read before taking the lock. A proof made from a code that has just
        // expired therefore fails as BadCode and counts toward the lock.
        val digits = current().text.replace("-", "")
        synchronized(this) {
            val now = clock()
            // While locked, even a correct proof is refused, and the count is left alone.
            if (now < lockedUntil) return Result.Locked(secondsUntil(now))
            val expected = mac(digits, "snapshore-pair\n$laptopId\n$fingerprint")
            // Constant time, so the answer's timing tells nothing about how close a proof came.
            if (!MessageDigest.isEqual(expected.toByteArray(), proof.toByteArray())) {
                wrong++
                if (wrong < MAX_WRONG) return Result.BadCode
                // The count starts over once the lock has been served.
                wrong = 0
                // For example, five wrong proofs in a row at now = 1000 set lockedUntil to 61000,
                // and the fifth answer is Locked(60).
                lockedUntil = now + LOCK_MS
                return Result.Locked(secondsUntil(now))
            }
            // A right proof clears the run, so only consecutive failures lead to a lock.
            wrong = 0
        }
        // 32 random bytes, sent as 64 hex characters.
        val token = ByteArray(32).also { random.nextBytes(it) }
        return Result.Paired(hex(token), mac(digits, "snapshore-reply\n$laptopId\n$fingerprint"))
    }

    /**
     * Rounds up to whole seconds: 1 ms left gives 1, and 60000 ms gives 60.
     */
    private fun secondsUntil(now: Long) = ((lockedUntil - now + 999) / 1000).toInt()

    private fun newCode(): Code {
        // n runs from 0 to 999999. For example, 7042 becomes "007-042", keeping the leading zeros
        // in both halves.
        val n = random.nextInt(1_000_000)
        // ROOT, so a locale with other digits never turns the code into something a laptop cannot type.
        return Code(String.format(Locale.ROOT, "%03d-%03d", n / 1000, n % 1000), clock() + HomeState.CODE_MS)
    }

    private fun mac(key: String, message: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return hex(mac.doFinal(message.toByteArray(Charsets.UTF_8)))
    }

    companion object {
        /** Wrong proofs in a row that lock pairing. */
        const val MAX_WRONG = 5

        const val LOCK_MS = 60_000L

        /** Lower-case hex, the form of every hash, proof and token the API carries. */
        fun hex(bytes: ByteArray): String {
            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // High nibble first: the byte 0xA3 gives "a3". The mask keeps a negative byte's
                // shifted value within 0..15.
                sb.append(DIGITS[(b.toInt() shr 4) and 0xf]).append(DIGITS[b.toInt() and 0xf])
            }
            return sb.toString()
        }

        private const val DIGITS = "0123456789abcdef"
    }
}
