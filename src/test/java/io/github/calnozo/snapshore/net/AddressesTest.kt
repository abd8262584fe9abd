package io.github.calnozo.snapshore.net

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test

class AddressesTest {
    @Test
    fun listsTheAddressThisMachineSendsFrom() {
        // Connecting a UDP socket picks the outgoing address without sending anything.
        val local = runCatching {
            DatagramSocket().use { it.connect(InetAddress.getByName("198.51.100.1"), 9); it.localAddress }
        }.getOrNull()
        assumeTrue(local is Inet4Address && !local.isAnyLocalAddress)
        val hosts = Addresses.list().map { it.host }
        assertTrue(hosts.toString(), local!!.hostAddress in hosts)
        assertFalse(hosts.toString(), hosts.any { it.startsWith("127.") })
    }
}
