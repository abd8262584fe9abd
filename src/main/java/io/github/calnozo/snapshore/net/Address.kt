package io.github.calnozo.snapshore.net

import io.github.calnozo.snapshore.R

/** One address the laptop can reach the phone on; [cable] when it is a USB tethering link. */
data class Address(val host: String, val cable: Boolean) {
    /** The Home tab's tag for it. A getter, so it stays out of equals and Hub's change check. */
    val label: Int get() = if (cable) R.string.address_cable else R.string.address_wifi
}
