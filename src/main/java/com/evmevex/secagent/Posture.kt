/*
 * Collects the device's security state for UEM into a string map kept in insertion order: screen
 * lock, storage encryption, security patch age with a derived up-to-date flag, and a root check.
 * Boolean values are formatted through Logic.bool.
 */
package com.evmevex.secagent

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.io.File
import java.time.LocalDate

/** Posture-Erfassung für UEM. */
object Posture {

    fun osVersion(): String = Build.VERSION.RELEASE ?: ""

    fun model(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun collect(ctx: Context): Map<String, String> {
        val out = LinkedHashMap<String, String>()

        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // True when the device is protected by a PIN, pattern or password.
        out["screenLock"] = Logic.bool(km.isDeviceSecure)

        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val enc = dpm.storageEncryptionStatus
        // Any of the three active states counts as encrypted; every other status gives false.
        out["diskEncryption"] = Logic.bool(
            enc == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE ||
            enc == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER ||
            enc == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY)

        val patchAge = Logic.patchAgeDays(Build.VERSION.SECURITY_PATCH, LocalDate.now())
        // The key is left out when Logic returns no age; osUpToDate is still computed from that
        // null.
        patchAge?.let { out["patchAgeDays"] = it.toString() }
        out["osUpToDate"] = Logic.bool(Logic.osUpToDate(patchAge))

        out["rootedOrJailbroken"] = Logic.bool(rooted(ctx))
        return out
    }

    /**
     * Returns true on the first hit among three checks in order: the test-keys build tag, a known
     * su binary path, or an installed root package.
     */
    fun rooted(ctx: Context): Boolean {
        // "test-keys", ROM/ROOT selbst gebaut
        if (Build.TAGS?.contains("test-keys") == true) return true
        // bekannte su-Binaries
        val paths = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su")
        if (paths.any { File(it).exists() }) return true
        // bekannte Root-Apps
        val pm = ctx.packageManager
        val pkgs = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu")
        // A package that is not found maps to false instead of ending the check with an exception.
        return pkgs.any { p -> try { pm.getPackageInfo(p, 0); true } catch (_: PackageManager.NameNotFoundException) { false } }
    }
}
