/*
 * Makes HTTPS calls to a server whose certificate is accepted only when the SHA-256 hash of its
 * leaf certificate matches a pinned hex string, and reads that hash from a server when no pin is
 * known yet. Each call builds a fresh PinTrust and TLS context through open, so the recorded hash
 * lives only in that call's trust manager. request sends a call and returns status and body;
 * probeFingerprint lets the handshake fail on purpose and then reads the recorded hash.
 */
package com.evmevex.secagent

import java.io.IOException
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONException
import org.json.JSONObject

/**
 * TLS pinning: trust NUR das vorab fest hinterlegte Zertifikat
 * via SHA-256-Fingerabdruck des Zertifikats — unabhängig von CA und Hostname
 * (selbstsigniertes lokales Server-Zertifikat). System-CAs egal.
 * pinFp == "" = reiner Fingerabdruck-Abruf (kein Handshake-Trust).
 */
object Net {
    /**
     * Uppercase hex, two characters per byte, so a 32-byte digest gives 64 characters; a pin must
     * use the same uppercase form to compare equal.
     */
    private fun sha256Hex(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02X".format(it) }

    private class PinTrust(private val fp: String) : X509TrustManager {
        var seen = ""
        override fun checkClientTrusted(c: Array<X509Certificate>, t: String) { throw CertificateException("client") }
        override fun checkServerTrusted(c: Array<X509Certificate>, t: String) {
            // The hash is stored before the check, so it is still available after the handshake is
            // rejected.
            seen = sha256Hex(c[0].encoded)
            // Only the first certificate of the chain is hashed. An empty pin always rejects, so
            // PinTrust("") never completes a handshake and only records the hash.
            if (fp.isEmpty() || seen != fp) throw CertificateException("Zertifikat-Fingerabdruck stimmt nicht")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    private fun open(url: String, fp: String, trust: PinTrust): HttpsURLConnection {
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), SecureRandom()) }
        return (URL(url).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = ctx.socketFactory
            // Trust rests on the pin check alone, so a certificate whose hostname does not match
            // is still accepted when its hash matches.
            hostnameVerifier = HostnameVerifier { _, _ -> true }   // Host-/CA-Prüfung ersetzt durch Pinning
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("X-SEC", "1")
        }
    }

    @Throws(IOException::class)
    fun request(url: String, fp: String, method: String, deviceHeader: String, json: String?): HttpResult {
        val c = open(url, fp, PinTrust(fp))
        try {
            c.requestMethod = method
            if (deviceHeader.isNotEmpty()) c.setRequestProperty("X-SEC-Device", deviceHeader)
            if (json != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(json.toByteArray()) }
            }
            // Reading responseCode connects and runs the handshake; a pin mismatch reaches the
            // caller here as an IOException.
            val code = c.responseCode
            // For status 400 and above the body comes from errorStream, which can be null; a null
            // stream gives "".
            val body = (if (code >= 400) c.errorStream else c.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return HttpResult(code, body)
        } finally {
            c.disconnect()
        }
    }

    /**
     * Fingerabdruck des Master-Zertifikats auslesen (wie openssl s_client): ein
     * leerer HEAD löst den Handshake aus; der Trust-Manager merkt sich den
     * Zertifikats-Hash, auch wenn der Handshake (wegen fehlendem Pin) scheitert.
     */
    @Throws(IOException::class)
    fun probeFingerprint(url: String): String {
        val trust = PinTrust("")
        val c = open(url.trimEnd('/') + "/", "", trust)
        try {
            // The SSLException from the rejected handshake is expected and swallowed; other
            // IOExceptions such as timeouts propagate. If no certificate was seen, "" is returned.
            try { c.requestMethod = "HEAD"; c.responseCode } catch (_: SSLException) { }
            return trust.seen
        } finally {
            c.disconnect()
        }
    }

    /**
     * Gives the "error" field, or "" when it is missing or the body is not a JSON object.
     */
    fun jsonErr(body: String): String = try { JSONObject(body).optString("error", "") } catch (_: JSONException) { "" }
}
