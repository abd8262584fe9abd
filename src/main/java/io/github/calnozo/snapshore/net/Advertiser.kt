/*
 * Holds at most one NSD registration at a time in listener. start removes any earlier registration
 * before making a new one, and stop unregisters whatever is current. The listener is set only once
 * registerService accepts it, and a failure callback clears it, so stop never unregisters
 * something NSD does not hold.
 */
package io.github.calnozo.snapshore.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Announces the server on the local network through NSD (mDNS/DNS-SD), so a laptop finds the
 * phone without typing an address. The TXT record lets the laptop tell phones apart (id) and
 * check the certificate before pairing (fp).
 */
class Advertiser(context: Context) {
    private val nsd = context.getSystemService(NsdManager::class.java)

    /**
     * Written from NSD's callback as well as from start and stop, so every thread must see the
     * latest value.
     */
    @Volatile
    private var listener: NsdManager.RegistrationListener? = null

    fun start(name: String, port: Int, deviceId: String, fingerprint: String) {
        // A second start replaces the first registration rather than announcing twice.
        stop()
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = TYPE
            setPort(port)
            setAttribute("id", deviceId)
            // The record carries the same id and fingerprint that Identity provides to TLS.
            setAttribute("fp", fingerprint)
        }
        val l = object : NsdManager.RegistrationListener {
            // NSD may rename the service on a name clash. The laptop keys on id, so the name
            // it sees does not matter.
            override fun onServiceRegistered(info: NsdServiceInfo) {}

            // Without the announcement the server is still reachable by address, so a
            // failure is left as it is. Clear the listener so stop() does not unregister it.
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                // The identity check keeps a late failure of an older registration from clearing a
                // newer one.
                if (listener === this) listener = null
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {}

            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        try {
            nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
            // Set only after registerService returns without throwing, so a rejected registration
            // leaves nothing for stop.
            listener = l
        } catch (_: IllegalArgumentException) {
            // A name or record NSD rejects. The server is reachable by address all the same, so
            // this must not fail Hub's start.
        }
    }

    fun stop() {
        val l = listener ?: return
        // Cleared before unregistering, so a second stop returns at once.
        listener = null
        try {
            nsd.unregisterService(l)
        } catch (_: IllegalArgumentException) {
            // Already gone (a failed registration NSD dropped on its own).
        }
    }

    companion object {
        private const val TYPE = "_snapshore._tcp"
    }
}
