package com.evmevex.secagent

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Scan tab, scanning packages installed through Robolectric's package manager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de")
class ScanTest {
    private val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val pm = shadowOf(a.packageManager)

    private fun install(pkg: String, system: Boolean = false, installer: String? = null,
                        granted: List<String> = emptyList(), launcher: Boolean = false) {
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
            requestedPermissions = granted.toTypedArray()
            requestedPermissionsFlags = IntArray(granted.size) { PackageInfo.REQUESTED_PERMISSION_GRANTED }
        })
        if (installer != null) pm.setInstallSourceInfo(pkg, installer, installer)
        if (launcher) {
            val c = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(c)
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun scanTabListsFindingsInOrderAndOffersUninstall() {
        install("com.facebook.appmanager", system = true)
        val overlay = listOf("android.permission.SYSTEM_ALERT_WINDOW")
        install("com.store.clean", installer = "com.android.vending", granted = overlay)
        install("com.sideload.game", granted = overlay, launcher = true)
        install("com.sideload.overlay", granted = overlay)
        install("com.example.stalkerware", installer = "com.android.vending", launcher = true)
        a.tab(R.id.nav_scan)
        assertTrue(a.texts().contains(a.getString(R.string.scan_never)))
        a.click(R.string.btn_scan_now)
        waitFor { Scanner.last(a) != null && a.texts().any { it.startsWith("6 Apps geprüft, 2 Bedrohungen") } }
        val kinds = a.texts().filter { " · " in it }
        assertEquals(listOf("Schad-App · com.example.stalkerware", "Riskante App · com.sideload.overlay",
            "Bloatware · com.facebook.appmanager"), kinds)
        assertTrue(a.texts().contains(a.getString(R.string.r_sig, "Stalkerware.Generic")))
        assertTrue(a.texts().contains(listOf(R.string.r_sideload, R.string.r_overlay, R.string.r_nolauncher)
            .joinToString("\n") { a.getString(it) }))
        a.click(R.string.btn_uninstall)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DELETE, Uri.parse("package:com.example.stalkerware")), listOf(i.action, i.data))
    }
}
