package io.github.calnozo.snapshore.net

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdvertiserTest {
    @Test
    fun registersNamePortIdAndFingerprintThenUnregisters() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val key = NsdServiceInfo().apply { serviceName = "Pixel 9"; serviceType = "_snapshore._tcp" }
        val advertiser = Advertiser(context)

        advertiser.start("Pixel 9", 41820, "dev-1", "ab12")
        shadowOf(Looper.getMainLooper()).idle()
        val info = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        assertEquals(41820, info.port)
        assertEquals("dev-1", String(info.attributes["id"]!!))
        assertEquals("ab12", String(info.attributes["fp"]!!))

        advertiser.stop()
        assertNull(nsd.getRegistrationListener(key))!!
    }
}
