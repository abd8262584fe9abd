package io.github.calnozo.snapshore.server

/** What the phone is, for the desktop to show. */
data class DeviceInfo(
    val deviceId: String,
    val name: String,
    val model: String,
    val appVersion: String,
    val fingerprint: String,
)
