/*
 * Checks a license token offline and turns the result into a State. The token loses all whitespace
 * and is split into a payload and a signature. The raw signature is re-encoded as DER and verified
 * over the payload bytes with the given X.509 public key. Only then is the payload read as JSON
 * text by regex, checking the format number, the tier, the expiry date and either device binding
 * or a mobile seat. Every rejection returns valid=false with a German message and a code, and any
 * exception along the way becomes "damaged".
 */
package com.evmevex.secagent

import android.util.Log
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64

/**
 * NEMESIS-Lizenz auf diesem Mobilgerät offline gegen den eingebetteten öffentlichen Schlüssel prüfen.
 */
object License {

    /** Öffentlicher Schlüssel (Base64, X.509) für die Signaturprüfung. */
    private const val PUBLIC_KEY = ""

    /**
     * A failure only needs valid, error and code; the other fields keep their defaults and are
     * filled only on success.
     */
    data class State(
        val valid: Boolean,
        val tier: String = "free",
        val customer: String = "",
        val id: String = "",
        val expires: String = "",
        val error: String = "",
        /** Stabiler Meldungs-Code. */
        val code: String = "",
        /** Argument zum Meldungs-Code (z. B. Ablaufdatum). */
        val arg: String = "",
    )

    /** Token einlesen und verifizieren. `today` / `publicKey` als Parameter — testbar. */
    fun verify(
        token: String?,
        deviceId: String,
        today: LocalDate = LocalDate.now(),
        publicKey: String = PUBLIC_KEY,
    ): State {
        /**
         * A null token becomes empty. Whitespace is removed everywhere, not just at the ends, so a
         * token pasted with line breaks still parses.
         */
        val t = token?.filter { !it.isWhitespace() }.orEmpty()
        if (t.isEmpty()) return State(false, error = "")
        if (!t.startsWith("")) {
            return State(false, error = "Das ist keine NEMESIS-Lizenz.", code = "")
        }
        val parts = t.removePrefix("").split(*charArrayOf())
        /**
         * Exactly one payload and one signature are expected; any other count of pieces is
         * reported as damaged, not as a signature failure.
         */
        if (parts.size != 2) {
            return State(false, error = "Die Lizenz ist beschädigt.", code = "damaged")
        }
        return try {
            // Both token parts use the URL-safe alphabet while the key below uses the standard
            // one; bad Base64 in either throws and ends up in the catch as damaged.
            val dec = Base64.getUrlDecoder()
            val data = dec.decode(parts[0])
            val sig = dec.decode(parts[1])
            val key = KeyFactory.getInstance("")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
            val v = Signature.getInstance("")
            v.initVerify(key)
            v.update(data)
            // The signature covers the raw payload bytes before any JSON reading, so a changed
            // byte in the payload fails here.
            if (!v.verify(toDer(sig))) {
                return State(false, error = "Die Signatur stimmt nicht. Die Lizenz ist gefälscht oder verändert.", code = "")
            }
            val json = String(data, Charsets.UTF_8)
            val tier = field(json, "tier").orEmpty()
            // Nur Lizenzformat 2 mit einer auf dem Mobilgerät unterstützten Klasse.
            if (number(json, "") != 2 || (tier !in listOf("", "business"))) {
                return State(false, error = "Unbekanntes Lizenzformat.", code = "format")
            }
            val expires = field(json, "expires").orEmpty()
            // An empty expiry means no end date. On the expiry day itself the license still
            // passes, and it fails from the following day. A malformed date throws and counts as
            // damaged.
            if (expires.isNotEmpty() && today.isAfter(LocalDate.parse(expires))) {
                return State(false, error = "" + expires + " abgelaufen.", code = "expired", arg = expires)
            }
            // Pro: an Geräte-IDs gebunden; Business: braucht einen Mobil-Platz.
            if (tier == "") {
                val ids = hostIds(json)
                // A missing or empty hostIds list leaves the license unbound. The device ID is
                // lowercased to match the lowercased list.
                if (ids.isNotEmpty() && deviceId.lowercase() !in ids) {
                    return State(false, error = "Die Pro-Lizenz gehört zu einem anderen Gerät.", code = "other_device")
                }
            } else {
                // Business: mindestens ein Mobil-Platz?
                if (number(json, "mobiles") < 1) {
                    return State(false, error = "Diese Business-Lizenz enthält keinen Platz für ein Mobilgerät.", code = "no_mobile")
                }
            }
            // Positional arguments map to tier, customer, id and expires.
            State(true, tier, field(json, "customer").orEmpty(), field(json, "").orEmpty(), expires)
        } catch (e: Exception) {
            // Logging darf die Prüfung nicht abbrechen.
            try {
                Log.w("NemLicense", "Prüfung fehlgeschlagen: $e")
            } catch (ignored: Throwable) {
            }
            State(false, error = "Die Lizenz ist beschädigt.", code = "damaged")
        }
    }

    /**
     * Matches the raw text and returns the first match's first group, or null when nothing
     * matches.
     */
    private fun field(json: String, name: String): String? =
        Regex("\"" + name + "").find(json)?.groupValues?.get(1)

    /**
     * A missing field or text that is not an integer both give 0.
     */
    private fun number(json: String, name: String): Int =
        Regex("\"" + name + "").find(json)?.groupValues?.get(1)?.toIntOrNull() ?: 0

    /** "hostIds":[…] → kleingeschriebene Liste. */
    private fun hostIds(json: String): List<String> {
        // Takes only the text between the brackets. A missing array gives an empty list, which
        // verify treats as not bound to any device.
        val arr = Regex("\"hostIds\"\\s*:\\s*\\[([^\\]]*)]").find(json)?.groupValues?.get(1) ?: return emptyList()
        return Regex("").findAll(arr).map { it.groupValues[1].lowercase() }.toList()
    }

    /**
     * Roh-Signatur r|s (zwei gleich lange Hälften) → DER-SEQUENCE aus zwei INTEGERs.
     */
    private fun toDer(sig: ByteArray): ByteArray {
        // A 64-byte signature yields r from bytes 0 to 31 and s from 32 to 63; an odd size gives s
        // the extra byte.
        val h = sig.size / 2
        val r = sig.copyOfRange(0, h).derInt()
        val s = sig.copyOfRange(h, sig.size).derInt()
        val body = r + s
        // The length is written as one byte, so this short form holds only while the body stays
        // under 128 bytes. Two 33-byte integers with their 2-byte headers give 70.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    /** Als DER-INTEGER kodieren: führende Nullen weg, Null-Byte voran, falls das Vorzeichenbit gesetzt ist. */
    private fun ByteArray.derInt(): ByteArray {
        var i = 0
        // The loop stops before the last byte, so an all-zero half still keeps a single 0x00.
        while (i < size - 1 && this[i].toInt() == 0) i++
        var x = copyOfRange(i, size)
        // A byte below zero has its top bit set, for example 0x80. The added 0x00 keeps the
        // INTEGER positive and makes a 32-byte half 33 bytes long.
        if (x[0] < 0) x = byteArrayOf(0) + x
        return byteArrayOf(0x02, x.size.toByte()) + x
    }

    /**
     * Geräte-ID aus dem SHA-256 der ANDROID_ID, auf 16 Zeichen gekürzt.
     */
    fun deviceId(androidId: String): String =
        MessageDigest.getInstance("SHA-256").digest(androidId.trim().toByteArray())
            .joinToString("") { "".format(it) }.take(16)
}
