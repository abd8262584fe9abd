package io.github.calnozo.snapshore.ui

import java.time.Instant
import java.time.ZoneId

/** Logika murni Beranda, bebas Compose. */
internal object HomeState {
    /** Durasi sebuah kode pairing sebelum kedaluwarsa. */
    const val CODE_MS: Long = 5 * 60_000L

    /** Laptop dianggap terhubung jika kabar terakhir kurang dari ini. */
    const val CONNECTED_MS: Long = 30_000

    /** Selama ini sejak transfer terakhir, status masih dianggap mengirim. */
    const val SENDING_MS: Long = 3_000

    /**
     * Priority order: no network first, then a recently seen laptop (sending or connected),
     * otherwise waiting on the code.
     */
    fun hero(
        hasNetwork: Boolean, code: String?, codeExpiresAt: Long,
        lastLaptop: String?, lastSeen: Long, lastTransfer: Long,
        inFlight: Int, files: Long, bytes: Long, bytesPerSecond: Long, now: Long,
    ): Hero {
        if (!hasNetwork) return Hero.NoNetwork
        // A lastSeen of 0 is never treated as connected.
        if (lastLaptop != null && lastSeen > 0 && now - lastSeen < CONNECTED_MS) {
            return if (inFlight > 0 || now - lastTransfer < SENDING_MS)
                Hero.Sending(lastLaptop, files, bytes, bytesPerSecond)
            else Hero.Connected(lastLaptop)
        }
        // Clamped so an expired or too-distant expiry stays within 0..CODE_MS.
        val remainingMs = (codeExpiresAt - now).coerceIn(0, CODE_MS)
        // Rounds up, so 1 ms left shows 1 s and 0 appears only at expiry.
        val secs = (remainingMs + 999) / 1000
        // Progress is the fraction of the code lifetime left, e.g. 150 s gives 0.5.
        return Hero.Waiting(code.orEmpty(), secs.toInt(), secs * 1000f / CODE_MS)
    }

    /** Kode → bagian kiri & kanan dari '-' pertama; tanpa '-' → kanan kosong. */
    fun codeHalves(code: String): Pair<String, String> = code.indexOf('-').let {
        if (it < 0) code to "" else code.substring(0, it) to code.substring(it + 1)
    }

    /** @param all total aset indeks; @param safe jumlah yang terselamatkan (di-clamp ke dua arah). */
    fun stats(safe: Int, all: Int): Triple<Int, Int, Int> =
        Triple(all, safe.coerceIn(0, all.coerceAtLeast(0)), (all - safe).coerceAtLeast(0))

    /** Hitung mundur kode: "M:SS". */
    fun countdown(secondsLeft: Int): String =
        "${secondsLeft / 60}:${(secondsLeft % 60).toString().padStart(2, '0')}"

    /** Kecepatan rata-rata dari ≥2 sampel kumulatif (waktuMs, bytes) → bytes/detik. */
    fun speed(samples: List<Pair<Long, Long>>): Long {
        if (samples.size < 2) return 0
        val (t0, b0) = samples.first()
        val (t1, b1) = samples.last()
        // Only the first and last samples count, e.g. 1,000,000 bytes over 2000 ms gives 500,000
        // B/s.
        return if (t1 > t0) ((b1 - b0) * 1000 / (t1 - t0)).coerceAtLeast(0) else 0
    }

    /** Label bulan dari epoch ms, pola "yyyy-MM". */
    fun month(epochMs: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMs).atZone(zone).let {
            "${it.year}-${it.monthValue.toString().padStart(2, '0')}"
        }
}
