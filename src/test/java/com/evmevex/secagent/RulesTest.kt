package com.evmevex.secagent

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pure rules the jobs rest on: Logic, Classifier, ScanResult. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun logicChecksFingerprintUrlAndPatchAge() {
        assertEquals("ABCDEF", Logic.normFp("ab:cd-ef zz"))
        assertTrue(Logic.validFp("aa:".repeat(32)))
        assertFalse(Logic.validFp("A".repeat(63)))
        assertTrue(Logic.validUrl(" https://m.lan "))
        assertFalse(Logic.validUrl("http://master.lan"))
        assertFalse(Logic.validUrl("https://a"))
        assertFalse(Logic.validUrl("https://m aster.lan"))
        val today = LocalDate.of(2026, 12, 16)
        assertEquals(90, Logic.patchAgeDays("2026-09-17", today))
        assertEquals(0, Logic.patchAgeDays("2027-01-01", today))
        assertNull(Logic.patchAgeDays("Dezember", today))
        assertNull(Logic.patchAgeDays(" ", today))
        assertTrue(Logic.osUpToDate(90))
        assertFalse(Logic.osUpToDate(91))
        assertFalse(Logic.osUpToDate(null))
    }

    private val sig = Signatures(mapOf("com.evil" to "Trojan.X"), listOf("com.vendor"))
    private fun app(pkg: String, system: Boolean = false, installer: String? = null, granted: Set<String> = emptySet(),
                    a11y: Boolean = false, launcher: Boolean = true) =
        AppFacts(pkg, pkg, system, installer, false, granted, a11y, false, false, launcher)
    private fun kind(f: AppFacts) = Classifier.classify(f, sig, "com.evmevex.secagent")

    @Test
    fun classifierOrdersSignatureThenSystemThenSideloadScore() {
        assertEquals(listOf("sig:Trojan.X"), kind(app("com.evil", system = true, installer = "com.android.vending"))!!.reasons)
        assertNull(Classifier.classify(app("com.evil"), sig, "com.evil"))
        assertEquals("bloat", kind(app("com.vendor.tv", system = true))!!.kind)
        assertNull(kind(app("com.vendorx", system = true)))
        assertNull(kind(app("com.spy", installer = "com.android.vending", a11y = true)))
        assertTrue(Classifier.sideloaded(app("x", installer = "com.unknown.store")))
        assertFalse(Classifier.sideloaded(app("x", system = true)))
    }

    @Test
    fun classifierReportsRiskFromThreePoints() {
        val overlay = setOf("android.permission.SYSTEM_ALERT_WINDOW")
        assertNull(kind(app("com.a", granted = overlay)))
        assertNull(kind(app("com.a", launcher = false)))
        assertEquals(listOf("sideload", "overlay", "nolauncher"), kind(app("com.a", granted = overlay, launcher = false))!!.reasons)
        assertEquals(listOf("sideload", "a11y"), kind(app("com.a", a11y = true))!!.reasons)
        val spy = setOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
        assertNull(kind(app("com.a", granted = spy)))
        assertEquals(listOf("sideload", "stealth", "nolauncher"), kind(app("com.a", granted = spy, launcher = false))!!.reasons)
        assertEquals("Bekannte Schad-App (Signaturliste): X; ohne Startsymbol; zzz",
            Classifier.reasonsDe(Finding("p", "p", "risk", listOf("sig:X", "nolauncher", "zzz"))))
    }

    @Test
    fun scanResultRoundTripsAndCapsTheMasterReport() {
        val findings = (1..201).map { Finding("p$it", "L$it", if (it == 1) "bloat" else "risk", listOf("sideload")) }
        val r = ScanResult(1_000L, 300, findings)
        val back = ScanResult.fromJson(r.toJson())!!
        assertEquals(listOf(1_000L, 300, findings), listOf(back.time, back.scanned, back.findings))
        assertEquals(200, r.threats)
        assertEquals(1, r.count("bloat"))
        val m = r.toMasterJson()
        assertEquals(200, m.getJSONArray("findings").length())
        assertEquals(300, m.getInt("scanned"))
        assertEquals("1970-01-01T00:00:01Z", m.getString("time"))
        assertNull(ScanResult.fromJson(""))
        assertNull(ScanResult.fromJson("{\"time\":1}"))
    }
}
