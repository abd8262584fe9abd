package io.github.calnozo.snapshore.ui

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.server.Asset
import io.github.calnozo.snapshore.service.TrashBroker

/** Resolusi seleksi → aset penuh dari library lokal; id yang tak ditemukan dilewati. */
internal suspend fun selectedAssets(sel: TrashBroker.Request): List<Asset> =
    sel.ids.mapNotNull { id -> Hub.library?.asset(id) }
