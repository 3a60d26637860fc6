/*
 * Holds the last malware scan: time in epoch milliseconds, the scanned count and the findings.
 * toJson and fromJson convert it to and from a string with the keys pkg, label, kind and reasons.
 * toMasterJson builds a different shape for the master, with an ISO-8601 time, reason text from
 * Classifier.reasonsDe and at most 200 findings.
 */
package com.evmevex.secagent

import java.time.Instant

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Letztes Malware-Scan-Ergebnis. */
class ScanResult(val time: Long, val scanned: Int, val findings: List<Finding>) {

    fun count(kind: String) = findings.count { it.kind == kind }

    /**
     * Every finding whose kind is not "bloat" counts as a threat, including kinds with no special
     * meaning.
     */
    val threats get() = findings.count { it.kind != "bloat" }

    fun toJson(): String {
        val arr = JSONArray()
        for (f in findings) arr.put(JSONObject()
            .put("pkg", f.pkg).put("label", f.label).put("kind", f.kind)
            .put("reasons", JSONArray(f.reasons)))
        return JSONObject().put("time", time).put("scanned", scanned).put("findings", arr).toString()
    }

    /** Kompakte Zusammenfassung für den Master (höchstens 200 Befunde). */
    @Throws(JSONException::class)
    fun toMasterJson(): JSONObject {
        val arr = JSONArray()
        // Only the first 200 findings in list order are sent, while scanned still reports the full
        // count.
        for (f in findings.take(200)) arr.put(JSONObject()
            .put("package", f.pkg).put("label", f.label).put("kind", f.kind)
            .put("reason", Classifier.reasonsDe(f)))
        return JSONObject()
            .put("time", Instant.ofEpochMilli(time).toString())
            .put("scanned", scanned)
            .put("engine", Scanner.ENGINE)
            .put("findings", arr)
    }

    companion object {
        fun fromJson(s: String?): ScanResult? {
            try {
                // Null or empty input gives null, as does any missing or wrongly typed key below,
                // so no partial result is returned.
                if (s.isNullOrEmpty()) return null
                val o = JSONObject(s)
                val a = o.getJSONArray("findings")
                val findings = (0 until a.length()).map { i ->
                    val f = a.getJSONObject(i)
                    val reasons = f.getJSONArray("reasons")
                    Finding(f.getString("pkg"), f.getString("label"), f.getString("kind"),
                        (0 until reasons.length()).map { reasons.getString(it) })
                }
                return ScanResult(o.getLong("time"), o.getInt("scanned"), findings)
            } catch (_: JSONException) {
                return null
            }
        }
    }
}
