package io.github.calnozo.snapshore.net

import org.junit.Assert.assertFalse
import org.junit.Test

class AddressesTest {
    @Test
    fun leavesOutLoopback() {
        // Every machine has a loopback interface, and a laptop never reaches the phone on it. The
        // addresses a laptop can use are read off the Home tab in OnboardingTest.
        val hosts = Addresses.list().map { it.host }
        assertFalse(hosts.toString(), hosts.any { it.startsWith("127.") })
    }
}
