/*
 * Describes one media item with its dimensions, optional duration and resources, and flattens it
 * into nested ordered maps ready for JSON output.
 */
package io.github.calnozo.snapshore.server

data class Asset(
    val id: String,
    val kind: String,
    val created: String,
    val modified: String,
    val width: Int,
    val height: Int,
    val duration: Double?,
    val resources: List<Resource>,
) {
    /**
     * linkedMapOf keeps keys in insertion order, and a null duration stays as a null entry rather
     * than being dropped.
     */
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "kind" to kind,
        "created" to created,
        "modified" to modified,
        "width" to width,
        "height" to height,
        "duration" to duration,
        "resources" to resources.map { linkedMapOf("rid" to it.rid, "name" to it.name, "mime" to it.mime, "size" to it.size) },
    )
}
