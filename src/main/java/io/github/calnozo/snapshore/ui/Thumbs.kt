package io.github.calnozo.snapshore.ui

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import io.github.calnozo.snapshore.Hub

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cache thumbnail di memori, dengan kunci "id@px"; ukuran dihitung 4 byte per piksel,
// batas total 24 MB.
object Thumbs {
    private val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    suspend fun load(id: String, px: Int): ImageBitmap? {
        // The size is part of the key, so each px is cached separately.
        val key = "$id@$px"
        // A cache hit returns without needing the library.
        cache.get(key)?.let { return it }
        val lib = Hub.library ?: return null
        return withContext(Dispatchers.IO) {
            val img = lib.bitmap(id, px)?.asImageBitmap()
            // Null results are not cached, so a failed load is retried on the next call.
            if (img != null) cache.put(key, img)
            img
        }
    }
}
