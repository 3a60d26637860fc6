/*
 * Tests the VPN tab of MainActivity against a Master started for each test instance. The shared
 * connect step enrols the device, opens the tab, taps connect and waits until the working label is
 * gone. One test makes the platform ask for VPN consent, grants it through a simulated activity
 * result, and then disconnects from the tab. The other connects without a consent prompt and
 * checks that a check-in which denies access clears the stored access flag and brings the tunnel
 * down.
 */
package com.evmevex.secagent

import android.app.Activity
import android.content.Intent
import android.net.VpnManager
import master.Master
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The VPN tab against the master stand-in, and the tunnel dropped when the master denies access. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class VpnTest {
    private val m = Master()
    /**
     * Built before enrolment; connect enrols afterwards, so the activity starts in its
     * not-enrolled state.
     */
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = m.stop()

    private fun connect() {
        Agent.enroll(a, EnrollLink(m.url, m.fingerprint, m.code), "Testgerät")
        a.tab(R.id.nav_vpn)
        a.click(R.string.btn_vpn_connect)
        // The helper returns only once the in-progress label has gone, so callers see the settled
        // state.
        waitFor { !a.texts().contains(a.getString(R.string.vpn_working)) }
    }

    @Test
    fun connectWithConsentAndDisconnectThroughTheTab() {
        val consent = Intent("vpn.consent")
        // With a result intent set, provisioning asks for user consent, so the tab shows off plus
        // the permission notice until a result arrives.
        shadowOf(a.getSystemService(VpnManager::class.java)).setProvisionVpnProfileResult(consent)
        connect()
        assertTrue(a.texts().containsAll(listOf(a.getString(R.string.vpn_off), a.getString(R.string.vpn_permission))))
        // Delivers RESULT_OK for the consent intent, as if the user had agreed.
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, null)
        assertTrue(Vpn.isUp(a))
        assertTrue(a.texts().contains(a.getString(R.string.vpn_on)))
        a.click(R.string.btn_vpn_disconnect)
        assertFalse(Vpn.isUp(a))
        assertTrue(a.texts().contains(a.getString(R.string.vpn_off)))
    }

    @Test
    fun checkInDenyingAccessDropsTheVpn() {
        // No consent intent is set here, and the test expects the tunnel to be up straight after
        // connect.
        connect()
        assertTrue(a.texts().contains(a.getString(R.string.vpn_on)))
        // The master answers with access false, and the agent must both store that and drop the
        // tunnel.
        assertEquals(null, Agent.checkIn(a))
        assertFalse(Store(a).access)
        assertFalse(Vpn.isUp(a))
    }
}
