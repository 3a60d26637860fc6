/*
 * Validates enrollment input and rates the OS patch level without Android dependencies. parseLink
 * accepts a secdev enroll link only when it has a valid https URL, a 64-hex-digit fingerprint
 * after normFp and a non-blank code. patchAgeDays turns a patch date into an age that osUpToDate
 * compares against 90 days.
 */
package com.evmevex.secagent

import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/** Reine Entscheidungslogik — ohne Android, testbar. */
object Logic {
    /** SHA-256-Fingerabdruck normalisieren: nur Hex, in Großbuchstaben. */
    fun normFp(fp: String) = fp.filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }.uppercase()

    /**
     * Normalizing first drops separators such as colons, so 64 hex digits, the 32 bytes of a
     * SHA-256, pass in either case.
     */
    fun validFp(fp: String) = normFp(fp).length == 64

    fun validUrl(url: String): Boolean {
        val u = url.trim()
        return u.startsWith("https://") && u.length > 10 && ' ' !in u
    }

    /** secdev://enroll-Link zerlegen, `null` bei ungültig. */
    fun parseLink(link: String): EnrollLink? {
        val s = link.trim()
        if (!s.startsWith("secdev://enroll?")) return null
        // Pairs without '=' get an empty key and are dropped, and a later duplicate key overrides
        // an earlier one. A bad percent-encoding makes the whole link return null.
        val params = s.substringAfter('?').split(*charArrayOf())
            .mapNotNull { kv -> kv.substringBefore('=', "").takeIf { it.isNotEmpty() }
                ?.let { k -> k to try { URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8") } catch (e: IllegalArgumentException) { return null } } }
            .toMap()
        val (url, code) = (params["url"] ?: return null) to (params["code"] ?: return null)
        val fp = normFp(params[""] ?: "")
        // The fingerprint is checked after normalization, so separators in the link are accepted.
        if (!validUrl(url) || fp.length != 64 || code.isBlank()) return null
        return EnrollLink(url.trimEnd(*charArrayOf()), fp, code.trim())
    }

    /** OS-Patch-Alter in Tagen seit 'yyyy-MM-dd', null wenn nicht parsebar. */
    fun patchAgeDays(patch: String?, today: LocalDate): Int? {
        if (patch.isNullOrBlank()) return null
        // A patch date in the future clamps to 0. A patch 90 days old still counts as current,
        // while one 91 days old does not.
        return try { ChronoUnit.DAYS.between(LocalDate.parse(patch.trim()), today).toInt().coerceAtLeast(0) }
        catch (e: DateTimeParseException) { null }
    }

    /** Patch-Alter → „aktuell“ (≤ 90 Tage)? null-Alter (Patch-Level nicht parsebar) ist nie aktuell. */
    fun osUpToDate(ageDays: Int?): Boolean = ageDays != null && ageDays <= 90

    fun bool(b: Boolean) = if (b) "true" else "false"
}
