package io.github.calnozo.snapshore.ui

import io.github.calnozo.snapshore.Hub

/** Id foto pertama pada halaman pertama library, atau null. */
internal suspend fun firstPhotoId(): String? {
    val lib = Hub.library ?: return null
    val p = lib.page(null, 1)
    // Only the first page is searched, so no photo there yields null.
    return p.assets.firstOrNull { it.kind == "photo" }?.id
}
