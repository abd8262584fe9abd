/*
 * Loads photo thumbnails from Hub.library on the IO dispatcher, caches them in memory by id and
 * size, and shows them in a Compose box. Thumb keeps its image in state keyed on id and px, runs
 * Thumbs.load in an effect, and draws the bitmap over the ground color once it arrives. A null
 * result leaves only the background.
 */
package io.github.calnozo.snapshore.ui

import android.util.LruCache

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

import io.github.calnozo.snapshore.Hub
import io.github.calnozo.snapshore.ui.theme.Snapshore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cache thumbnail di memori, dengan kunci "id@px"; ukuran dihitung 4 byte per piksel,
// batas total 24 MB.
object Thumbs {
    private val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        // A 256×256 bitmap counts as 262,144 bytes, so about 96 such entries fit before the least
        // recently used ones are evicted.
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    suspend fun load(id: String, px: Int): ImageBitmap? {
        val key = "$id@$px"
        // A cache hit returns without touching the library or switching dispatcher.
        cache.get(key)?.let { return it }
        val lib = Hub.library ?: return null
        return withContext(Dispatchers.IO) {
            val img = lib.bitmap(id, px)?.asImageBitmap()
            // Null bitmaps are not cached, so a later call asks the library again.
            if (img != null) cache.put(key, img)
            img
        }
    }
}

/**
 * Shows the thumbnail of photo [id], loaded at [px] pixels. The [ground] color fills the box
 * until the bitmap has been loaded.
 */
@Composable
fun Thumb(
    id: String,
    px: Int,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    ground: Color = Snapshore.colors.surface2,
) {
    // Keying remember on id and px resets the image to null when either changes, so the previous
    // thumbnail is not shown.
    var image by remember(id, px) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(id, px) {
        image = Thumbs.load(id, px)
    }
    Box(modifier = modifier.background(ground), contentAlignment = Alignment.TopStart) {
        image?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = scale,
            )
        }
    }
}
