package io.github.calnozo.snapshore.permissions

import android.Manifest

/** Groups of Android permissions the app asks for; [special] marks ones not granted through the normal runtime request. */
enum class Need(val permissions: List<String>, val special: Boolean = false) {
    Photos(listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)),
    Storage(listOf(Manifest.permission.READ_EXTERNAL_STORAGE)),
    Notifications(listOf(Manifest.permission.POST_NOTIFICATIONS)),
    MediaManagement(listOf("android.permission.MANAGE_MEDIA"), special = true);

    companion object {
        fun required(sdk: Int): List<Need> = buildList {
            // API 33 replaced READ_EXTERNAL_STORAGE with per-media read permissions and made
            // posting notifications a runtime permission.
            if (sdk >= 33) { add(Photos); add(Notifications) } else add(Storage)
            // MANAGE_MEDIA exists only from API 31 onward.
            if (sdk >= 31) add(MediaManagement)
        }
    }
}
