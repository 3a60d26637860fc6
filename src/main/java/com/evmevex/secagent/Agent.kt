package com.evmevex.secagent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The agent logic. The master stays the brain: we gather posture and the last
 *  app scan, send both, and execute the commands the master returns
 *  (notify / report / scan / unenroll). Never wipes. */
object Agent {
    /** Default "communication cycle" in seconds (15 min). The master can adjust it. */
    private const val DEFAULT_INTERVAL = 900

    /** Agent version reported to the master. */
    const val VERSION = "1.3"

    /** Enroll from a pairing link. Returns null on success, else a user-facing error. */
    fun enroll(ctx: Context, link: EnrollLink, name: String): String? {
        val st = Store(ctx)
        val body = JSONObject()
            .put("code", link.code).put("name", name)
            .put("platform", "android")
            .put("osVersion", Posture.osVersion())
            .put("agentVersion", VERSION)
            .put("model", Posture.model())
            .toString()

        return try {
            val r = Net.request("${link.url}/api/device/enroll", link.fingerprint,
                "POST", "", body)
            if (r.status != 200) return Net.jsonErr(r.body).ifEmpty { "HTTP ${r.status}" }
            val j = JSONObject(r.body)
            st.url = link.url
            st.fingerprint = link.fingerprint
            st.deviceId = j.getString("deviceId")
            st.secret = j.getString("secret")
            st.masterName = j.optString("masterName", "")
            // The same 60..3600 second clamp as on check-in; 900 applies when the master sends no
            // interval.
            st.intervalSeconds = j.optInt("intervalSeconds", DEFAULT_INTERVAL).coerceIn(60, 3600)
            null
        } catch (e: IOException) {
            ctx.getString(R.string.err_net) + " (${e.message ?: e.javaClass.simpleName})"
        }
    }

    /** Command results waiting to be delivered with the next check-in. */
    private fun pending(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("sec_agent_results", Context.MODE_PRIVATE)

    /** One check-in cycle. Returns an error message, or null on success. */
    fun checkIn(ctx: Context): String? {
        val st = Store(ctx)
        if (!st.enrolled) return ctx.getString(R.string.not_enrolled)

        // Command results from the previous round ride out with this check-in.
        val results = try {
            // Corrupt stored results are discarded rather than blocking the check-in.
            JSONArray(pending(ctx).getString("r", "[]"))
        } catch (e: JSONException) {
            JSONArray()
        }

        val scan = Scanner.last(ctx)
        val posture = JSONObject().apply {
            Posture.collect(ctx).forEach { (k, v) -> put(k, v) }
            scan?.let { s ->
                put("appThreats", s.threats.toString())
                put("bloatwareApps", s.count("bloat").toString())
                put("scanAgeHours",
                    ((System.currentTimeMillis() - s.time) / 3_600_000L).toString())
            }
        }

        val body = JSONObject()
            .put("posture", posture)
            .put("osVersion", Posture.osVersion())
            .put("agentVersion", VERSION)
            .put("results", results)
        // Ship the full scan breakdown so the master can show per-category detail.
        scan?.let { body.put("scan", it.toMasterJson()) }

        val r = try {
            Net.request("${st.url}/api/device/checkin", st.fingerprint, "POST", st.header(), body.toString())
        } catch (e: IOException) {
            st.lastError = ctx.getString(R.string.err_net)
            return st.lastError
        }
        // A 401 means the master no longer accepts this device. The local enrollment is kept, and
        // only the error is recorded.
        if (r.status == 401) {
            st.lastError = ctx.getString(R.string.err_removed)
            return st.lastError
        }
        if (r.status != 200) {
            st.lastError = "HTTP ${r.status}"
            return st.lastError
        }

        // Pending results are dropped only after a 200 response. After a network error or a
        // non-200 status they stay stored and go out with the next check-in.
        pending(ctx).edit().remove("r").apply()
        val j = JSONObject(r.body)
        val comp = j.getJSONObject("compliance")
        st.status = comp.optString("status")
        st.access = comp.optBoolean("access")
        st.reason = comp.optString("reason")
        val failed = comp.optJSONArray("failed")
        // A missing failed array is stored as "", and entries are joined one per line.
        st.failed = if (failed == null) "" else
            (0 until failed.length()).joinToString("\n") { failed.getString(it) }
        // The interval is clamped to 60..3600 seconds, so 30 becomes 60 and 7200 becomes 3600. If
        // the key is absent, the current value is kept.
        st.intervalSeconds = j.optInt("intervalSeconds", st.intervalSeconds).coerceIn(60, 3600)
        st.lastReport = System.currentTimeMillis()
        st.lastError = ""

        // Preventive only: out of compliance → drop the tunnel. Never locks the device.
        if (!st.access && Vpn.isUp(ctx)) Vpn.down(ctx)

        val rotate = j.optJSONObject("rotate")
        if (rotate != null) {
            val s = rotate.optString("secret")
            // optString gives "" when the key is absent, so the length check also skips a rotate
            // object without a secret. A secret shorter than 16 characters is never stored.
            if (s.length >= 16) st.secret = s
        }

        val commands = j.optJSONArray("commands") ?: JSONArray()
        val out = JSONArray()
        var unenrolled = false
        for (i in 0 until commands.length()) {
            val c = commands.getJSONObject(i)
            val type = c.optString("type")
            val msg = c.optString("message")
            val (ok, info) = when (type) {
                "notify" -> notify(ctx, msg)
                "report" -> true to "ok"   // the fresh report rides out now anyway
                "unenroll" -> { unenrolled = true; true to "Gerät abgemeldet." }
                "scan" -> true to "ok"
                else -> false to "nicht unterstützt"
            }
            out.put(JSONObject().put("id", c.optString("id")).put("ok", ok).put("message", info))
        }

        if (out.length() > 0) {
            if (!unenrolled) {
                // Results go back to the master right away with another check-in.
                pending(ctx).edit().putString("r", out.toString()).apply()
                // The recursion ends on the round where the master returns no commands. That round
                // sends these results, and its own start clears them from storage.
                return checkIn(ctx)
            }
            // Complete the command with one final report, then forget this device.
            try {
                // This final body carries no osVersion or agentVersion, only the posture and the
                // results.
                Net.request("${st.url}/api/device/checkin", st.fingerprint, "POST", st.header(),
                    JSONObject().put("posture", posture).put("results", out).toString())
            } catch (e: IOException) { /* device is forgotten regardless */ }
            // The store is cleared whether or not the final report got through.
            st.clear()
        }
        return null
    }

    private fun notify(ctx: Context, msg: String): Pair<Boolean, String> {
        // A notice switched off on the device still counts as ok, so the master does not record a
        // failure.
        if (!Store(ctx).notifications) return true to "Benachrichtigungen am Gerät ausgeschaltet"
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // check.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return false to "keine Benachrichtigungs-Berechtigung"
        }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(
            "master", ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_HIGH))
        val n = NotificationCompat.Builder(ctx, "master")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(ctx.getString(R.string.notice_title))
            .setContentText(msg)
            .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
            .build()
        // The notification id is the milliseconds modulo 100000, giving 0..99999. Notices posted
        // at different times usually get separate ids, but ids repeat every 100 seconds.
        nm.notify((System.currentTimeMillis() % 100000).toInt(), n)
        return true to "angezeigt"
    }

    /** Fetch the VPN config from the master with the signed device header.
     *  Returns the config, or null plus an error message. */
    fun vpnConfig(ctx: Context): Pair<String?, String?> {
        val st = Store(ctx)
        if (!st.enrolled) return null to ctx.getString(R.string.not_enrolled)
        return try {
            val r = Net.request("${st.url}/api/device/vpn", st.fingerprint, "GET",
                st.header(), null)
            if (r.status != 200) null to (Net.jsonErr(r.body).ifEmpty { "HTTP ${r.status}" })
            else JSONObject(r.body).getString("config") to null
        } catch (e: IOException) {
            null to ctx.getString(R.string.err_net)
        }
    }
}
