package com.evmevex.secagent

import android.content.Context
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Gespeicherter Zustand des Agenten (SharedPreferences): Master, Urteil, Scan, Einstellungen. */
class Store(ctx: Context) {
    private val p = ctx.getSharedPreferences("sec_agent", Context.MODE_PRIVATE)

    private fun s(k: String) = p.getString(k, "") ?: ""
    private fun put(k: String, v: String) = p.edit().putString(k, v).apply()

    var url get() = s("url"); set(v) = put("url", v)
    var fingerprint get() = s("fingerprint"); set(v) = put("fingerprint", v)
    var deviceId get() = s("deviceId"); set(v) = put("deviceId", v)
    var secret get() = s("secret"); set(v) = put("secret", v)
    var masterName get() = s("masterName"); set(v) = put("masterName", v)
    var intervalSeconds get() = p.getInt("intervalSeconds", 900); set(v) = p.edit().putInt("intervalSeconds", v).apply()
    val enrolled get() = deviceId.isNotEmpty() && secret.isNotEmpty()
    var status get() = s("status"); set(v) = put("status", v)
    var access get() = p.getBoolean("access", false); set(v) = p.edit().putBoolean("access", v).apply()
    var reason get() = s("reason"); set(v) = put("reason", v)
    var failed get() = s("failed"); set(v) = put("failed", v)
    var lastReport get() = p.getLong("lastReport", 0); set(v) = p.edit().putLong("lastReport", v).apply()
    var lastError get() = s("lastError"); set(v) = put("lastError", v)
    var notifications get() = p.getBoolean("notifications", true); set(v) = p.edit().putBoolean("notifications", v).apply()
    var scanJson get() = s("scanJson"); set(v) = put("scanJson", v)
    var licenseToken get() = s("licenseToken"); set(v) = put("licenseToken", v)
    /** "" = Systemsprache, sonst "de" oder "en". */
    var language get() = s("language"); set(v) = put("language", v)

    /** Das Intervall des Masters in Minuten, für ReportWorker. */
    val reportMinutes get() = intervalSeconds / 60

    /** X-SEC-Device: `deviceId.unixSeconds.signatur`, die Signatur HMAC-SHA256 (Hex) unter dem Secret. */
    fun header(): String {
        val msg = "$deviceId.${System.currentTimeMillis() / 1000}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return msg + "." + mac.doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** Master und Urteil vergessen; Lizenz, letzter Scan und Einstellungen bleiben. */
    fun clear() {
        p.edit().apply {
            listOf("url", "fingerprint", "deviceId", "secret", "masterName", "intervalSeconds", "status",
                "access", "reason", "failed", "lastReport", "lastError").forEach { remove(it) }
        }.apply()
    }
}
