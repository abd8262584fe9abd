package io.github.calnozo.snapshore.ui

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.server.Asset

/** Aset untuk id berkas yang sedang dibuka; null bila library belum tersedia. */
internal suspend fun currentFileAsset(id: String): Asset? =
    Hub.library?.asset(id)
