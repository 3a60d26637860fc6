/*
 * Takes an inventory of installed packages, gathers facts for each app and turns them into sorted
 * findings. run loads signatures from assets and reads device-wide settings and active admins
 * once. It then builds facts for each package and passes them to Classifier with this app's own
 * package name. The sorted result is saved to Store, and last reads that saved copy back.
 */
package com.evmevex.secagent

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

object Scanner {
    const val ENGINE = "sec-android-1"

    /**
     * Any read or parse failure, including a missing key, yields empty signatures, so the scan
     * still runs with nothing to match.
     */
    fun signatures(ctx: Context): Signatures = try {
        val txt = ctx.assets.open("signatures.json").bufferedReader().use { it.readText() }
        val o = JSONObject(txt)
        val m = o.getJSONObject("malware")
        val b = o.getJSONArray("bloat")
        Signatures(
            malware = m.keys().asSequence().associateWith { m.getString(it) },
            bloatPrefixes = (0 until b.length()).map { b.getString(it) }
        )
    } catch (e: Exception) {
        Signatures(emptyMap(), emptyList())
    }

    @Suppress("DEPRECATION")
    fun run(ctx: Context): ScanResult {
        val pm = ctx.packageManager
        val sig = signatures(ctx)

        // A package counts as enabled when its name followed by a slash appears anywhere in these
        // strings. A null setting becomes empty, so nothing matches.
        val a11yEnabled = (Settings.Secure.getString(ctx.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: "")
        val notifEnabled = (Settings.Secure.getString(ctx.contentResolver,
            "enabled_notification_listeners") ?: "")
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admins = dpm.activeAdmins?.map { it.packageName }?.toSet() ?: emptySet()

        val installed = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        val findings = ArrayList<Finding>()
        for (p in installed) {
            // Packages without application info are skipped and add no finding, but they still
            // count in the total stored below.
            val ai = p.applicationInfo ?: continue
            val isSystem = (ai.flags and (ApplicationInfo.FLAG_SYSTEM or
                    ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            val granted = HashSet<String>()
            // Flags line up with requested permissions by index, and a missing flag counts as not
            // granted.
            p.requestedPermissions?.forEachIndexed { i, perm ->
                val flags = p.requestedPermissionsFlags?.getOrNull(i) ?: 0
                if ((flags and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) granted.add(perm)
            }
            // If the installer lookup fails, installer is left null and the scan goes on.
            val installer = try {
                if (Build.VERSION.SDK_INT >= 30)
                    pm.getInstallSourceInfo(p.packageName).installingPackageName
                else @Suppress("DEPRECATION") pm.getInstallerPackageName(p.packageName)
            } catch (e: Exception) { null }
            // Launchable = has a launch intent or a MAIN/LAUNCHER activity
            val hasLaunchActivity = pm.getLaunchIntentForPackage(p.packageName) != null ||
                pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(p.packageName), 0).isNotEmpty()

            val facts = AppFacts(
                pkg = p.packageName,
                label = ai.loadLabel(pm).toString(),
                system = isSystem,
                installer = installer,
                debuggable = (ai.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                granted = granted,
                a11yEnabled = a11yEnabled.contains(p.packageName + "/"),
                notifListener = notifEnabled.contains(p.packageName + "/"),
                deviceAdmin = admins.contains(p.packageName),
                hasLauncher = hasLaunchActivity,
            )
            Classifier.classify(facts, sig, ctx.packageName)?.let { findings.add(it) }
        }
        // sort: malware > risk > bloat > other, then name
        val order = mapOf("malware" to 0, "risk" to 1, "bloat" to 2)
        // Unknown kinds rank 3, after bloat, and ties break on the lowercased label. For example,
        // malware "Zed" sorts before risk "Abc", and two risk findings "bob" and "Alice" come out
        // as Alice, then bob.
        val sorted = findings.sortedWith(compareBy({ order[it.kind] ?: 3 }, { it.label.lowercase() }))
        val res = ScanResult(System.currentTimeMillis(), installed.size, sorted)
        Store(ctx).scanJson = res.toJson()
        return res
    }

    fun last(ctx: Context): ScanResult? = ScanResult.fromJson(Store(ctx).scanJson)
}
