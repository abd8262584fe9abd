/*
 * Builds the list fresh from the system on every call. It keeps interfaces that are up and not
 * loopback, marks tethering interfaces by name prefix, takes their IPv4 addresses, and drops empty
 * hosts and repeats.
 */
package io.github.calnozo.snapshore.net

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/** The phone's current addresses, read fresh on every call (Hub asks on each tick). */
object Addresses {
    // USB tethering interfaces: rndis on most phones, ncm on newer ones, usb on some vendors.
    private val CABLE = listOf("rndis", "usb", "ncm")

    /**
     * Up, non-loopback IPv4 addresses in interface order, which is stable between calls so an
     * unchanged network does not look changed. IPv6 is left out: a laptop types or copies these,
     * and a scoped v6 address is no help there. Empty means no network.
     */
    fun list(): List<Address> {
        val interfaces = try {
            // Null when the system finds no interface at all.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        } catch (_: SocketException) {
            emptyList()
        }
        // isUp and isLoopback can throw; an interface whose state cannot be read is left out.
        return interfaces.filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .flatMap { nif ->
                val cable = CABLE.any { nif.name.startsWith(it) }
                nif.inetAddresses.toList()
                    .filter { it is Inet4Address && !it.isLoopbackAddress }
                    .map { Address(it.hostAddress ?: "", cable) }
            }
            .filter { it.host.isNotEmpty() }
            .distinct()
    }
}
