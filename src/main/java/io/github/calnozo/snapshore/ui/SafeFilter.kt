package io.github.calnozo.snapshore.ui

// Filter tampilan foto: semua, belum terselamatkan, atau sudah terselamatkan.
internal enum class SafeFilter { All, NotYet, Safe }
