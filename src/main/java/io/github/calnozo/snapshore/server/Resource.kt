package io.github.calnozo.snapshore.server

/**
 * One file that makes up an [Asset] (for a plain photo or video, the original), addressed by
 * [rid] under its asset.
 */
data class Resource(
    val rid: String,
    val name: String,
    val mime: String,
    val size: Long,
)
