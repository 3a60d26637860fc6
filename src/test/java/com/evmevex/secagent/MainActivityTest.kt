package com.evmevex.secagent

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import master.Master
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem

/** Drives MainActivity as a user would: views found by their texts. */
fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

fun MainActivity.content() = views(findViewById(android.R.id.content)!!)

fun MainActivity.texts() = content().filterIsInstance<TextView>().map { it.text.toString() }

fun MainActivity.click(res: Int) =
    content().filterIsInstance<Button>().first { it.text == getString(res) }.performClick()

fun MainActivity.tab(id: Int) = onOptionsItemSelected(RoboMenuItem(id))

/** Runs the main looper until [done] holds, while work off the main thread finishes. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class MainActivityTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startsInGermanAndSwitchesTabs() {
        assertTrue(a.texts().contains("Gerät mit dem Master verbinden"))
        for ((id, title) in listOf(R.id.nav_scan to R.string.scan_title, R.id.nav_vpn to R.string.vpn_title,
                R.id.nav_settings to R.string.set_connection, R.id.nav_status to R.string.onb_title)) {
            a.tab(id)
            assertTrue(a.texts().contains(a.getString(title)))
        }
    }

    @Test
    fun manualFormChecksProbesAndEnrols() {
        val m = Master()
        val (url, fp, code) = a.content().filterIsInstance<EditText>()
        fun status() = a.texts().last()
        a.click(R.string.btn_connect)
        assertEquals(a.getString(R.string.err_url), status())
        url.setText(m.url + "/")
        fp.setText("ab:cd")
        a.click(R.string.btn_connect)
        assertEquals(a.getString(R.string.err_fp), status())
        a.click(R.string.btn_probe)
        waitFor { fp.text.toString() == m.fingerprint }
        a.click(R.string.btn_connect)
        assertEquals(a.getString(R.string.err_code), status())
        code.setText("000000")
        a.click(R.string.btn_connect)
        waitFor { status() == "Falscher Kopplungscode" }
        code.setText(m.code)
        a.click(R.string.btn_connect)
        waitFor { status() == a.getString(R.string.connected, "Test-Master") }
        assertEquals(m.url, Store(a).url)
        m.stop()
    }
}
