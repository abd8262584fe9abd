package io.github.calnozo.snapshore.ui

import java.util.Locale

/** How much of the phone's media the app may read. */
enum class Access { Full, Partial, None }

/** The title, description and icon resources of a permission need. */
data class NeedText(val title: Int, val desc: Int, val icon: Int)

/** What the Home tab's hero shows; [HomeState.hero] picks one. */
sealed class Hero {
    object NoNetwork : Hero()
    data class Sending(val laptop: String, val files: Long, val bytes: Long, val bytesPerSecond: Long) : Hero()
    data class Connected(val laptop: String) : Hero()

    /** [seconds] left on [code], and the share of its lifetime left as [progress]. */
    data class Waiting(val code: String, val seconds: Int, val progress: Float) : Hero()
}

/** Numbers as the screens show them. */
object Format {
    /** Grouped digits: 12,345. */
    fun count(n: Int): String = count(n.toLong())

    fun count(n: Long): String = String.format(Locale.US, "%,d", n)

    /** 1,000-based units with one decimal past bytes: 512 B, 1.5 MB. */
    fun bytes(n: Long): String {
        if (n < 1000) return "$n B"
        var v = n / 1000.0
        // Steps up a unit while the value still reads 1000 or more.
        for (unit in listOf("KB", "MB", "GB")) {
            if (v < 999.95) return String.format(Locale.US, "%.1f %s", v, unit)
            v /= 1000
        }
        return String.format(Locale.US, "%.1f TB", v)
    }
}
