package com.evmevex.secagent

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import master.Master
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Agent's jobs against the master stand-in, over HTTPS on 127.0.0.1 with the pinned fingerprint. */
@RunWith(RobolectricTestRunner::class)
class AgentTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val m = Master(intervalSeconds = 7200)
    private val st = Store(ctx)

    @After
    fun stop() = m.stop()

    private fun enrol() = assertNull(Agent.enroll(ctx, EnrollLink(m.url, Net.probeFingerprint(m.url), m.code), "Testgerät"))
    private fun pending() = ctx.getSharedPreferences("sec_agent_results", Context.MODE_PRIVATE).getString("r", null)

    @Test
    fun enrolStoresTheMasterAndRefusesAWrongCode() {
        assertEquals("Falscher Kopplungscode", Agent.enroll(ctx, EnrollLink(m.url, m.fingerprint, "000000"), "x"))
        assertFalse(st.enrolled)
        enrol()
        assertEquals(listOf(m.url, m.fingerprint, "Test-Master", 3600), listOf(st.url, st.fingerprint, st.masterName, st.intervalSeconds))
        assertEquals(m.devices.getValue(st.deviceId).secret, st.secret)
    }

    @Test
    fun checkInSendsPostureAndScanAndStoresTheVerdict() {
        enrol()
        st.scanJson = ScanResult(1L, 5, listOf(Finding("com.evil", "Evil", "malware", listOf("sig:X")))).toJson()
        m.intervalSeconds = 30
        assertNull(Agent.checkIn(ctx))
        val posture = m.devices.getValue(st.deviceId).posture
        assertEquals("1", posture.getString("appThreats"))
        assertEquals(listOf("noncompliant", false, 60), listOf(st.status, st.access, st.intervalSeconds))
        assertTrue(st.failed.split("\n").contains("appThreats"))
        assertTrue(st.lastReport > 0)
    }

    @Test
    fun commandsRunAndTheirResultsGoBackOnTheNextRound() {
        enrol()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val old = st.secret
        listOf("notify Bitte Update installieren", "report", "scan", "rotate").forEach(m::queue)
        assertNull(Agent.checkIn(ctx))
        val d = m.devices.getValue(st.deviceId)
        assertEquals(listOf(true, true, true), d.results.map { it.getBoolean("ok") })
        assertNotEquals(old, st.secret)
        assertEquals(d.secret, st.secret)
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Bitte Update installieren", shadowOf(n).contentText)
        assertNull(pending())

        m.queue("unenroll")
        assertNull(Agent.checkIn(ctx))
        assertFalse(st.enrolled)
        assertEquals(4, d.results.size)
        assertTrue(m.devices.isEmpty())
    }

    @Test
    fun vpnConfigComesWithTheSignedHeader() {
        assertEquals(ctx.getString(R.string.not_enrolled), Agent.vpnConfig(ctx).second)
        enrol()
        val (config, err) = Agent.vpnConfig(ctx)
        assertNull(err)
        assertTrue(config!!.lines().contains("identity=${st.deviceId}"))
    }

    @Test
    fun checkInKeepsEnrolmentAndPendingResultsOnErrors() {
        enrol()
        val results = JSONArray().put(org.json.JSONObject().put("id", "c9").put("ok", true)).toString()
        ctx.getSharedPreferences("sec_agent_results", Context.MODE_PRIVATE).edit().putString("r", results).apply()
        val secret = st.secret
        st.secret = "falsch".repeat(4)
        assertEquals(ctx.getString(R.string.err_removed), Agent.checkIn(ctx))
        assertEquals(listOf(true, ctx.getString(R.string.err_removed)), listOf(st.enrolled, st.lastError))
        st.secret = secret
        m.stop()
        assertEquals(ctx.getString(R.string.err_net), Agent.checkIn(ctx))
        assertEquals(results, pending())
    }
}
