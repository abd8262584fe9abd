package io.github.calnozo.snapshore.ui

/** Logika murni layar Foto (bebas Compose). */
internal object PhotosState {
    /** Jumlah item yang ingin ditampilkan sebelum berhenti memuat halaman berikut. */
    const val FILL = 120

    /** Indeks yang lolos filter, urutan asli terjaga. */
    fun shown(safe: List<Boolean>, filter: SafeFilter): List<Int> =
        safe.indices.filter {
            when (filter) {
                SafeFilter.All -> true
                SafeFilter.NotYet -> !safe[it]
                SafeFilter.Safe -> safe[it]
            }
        }

    /**
     * Widened to Long so safe * 100 cannot overflow Int, and the result truncates, e.g. 2 of 3
     * gives 66.
     */
    fun percent(safe: Int, all: Int): Int =
        if (all <= 0) 0 else (safe.toLong() * 100 / all).toInt()

    /** Masih perlu memuat halaman berikut? (belum habis & isian belum penuh) */
    fun needsMore(shown: Int, done: Boolean): Boolean = !done && shown < FILL
}
