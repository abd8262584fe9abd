/*
 * Reacts to each emitted (last, total) pair by calling loadMore with the shared list, done flag
 * and cursor state once last comes near total.
 */
package io.github.calnozo.snapshore.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import io.github.calnozo.snapshore.server.Asset

import kotlinx.coroutines.flow.FlowCollector

internal class PhotosMoreCollector(
    private val out: SnapshotStateList<Asset>,
    private val doneFlag: MutableState<Boolean>,
    private val next: MutableState<String?>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (last, total) = value
        // With total 200, a last of 141 calls loadMore, while a last of 140 does not.
        if (last > total - 60) loadMore(out, doneFlag, next)  // 60 dari akhir → muat lagi
    }
}
