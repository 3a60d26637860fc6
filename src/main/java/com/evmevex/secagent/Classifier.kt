/*
 * Sorts a prepared app profile into malware, bloat or risk, or returns null when nothing applies,
 * and turns the resulting reason keys into German display text. classify runs a fixed order of
 * checks: it skips the given own package, then looks the package up in the malware signatures,
 * then matches system or unnamed packages only against bloat prefixes, and finally scores only
 * sideloaded apps. The reason keys stored in each Finding are the same keys that reasonDe maps to
 * text, so a new key needs an entry in both places.
 */
package com.evmevex.secagent

/**
 * Reine Bewertungslogik (ohne Android-Abhaengigkeit): stuft ein
 * vorbereitetes App-Profil anhand der Signatur-Listen ein.
 */
object Classifier {

    private const val P_SMS_READ = "android.permission.READ_SMS"
    private const val P_SMS_RECV = "android.permission.RECEIVE_SMS"
    private const val P_SMS_SEND = "android.permission.SEND_SMS"
    private const val P_CAM = "android.permission.CAMERA"
    private const val P_MIC = "android.permission.RECORD_AUDIO"
    private const val P_OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW"
    private const val P_INSTALL = "android.permission.REQUEST_INSTALL_PACKAGES"
    private const val P_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"

    // Vertrauenswuerdige Installationsquellen.
    val TRUSTED_INSTALLERS = setOf(
        "com.android.vending",            // Google Play
        "com.amazon.venezia",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.xiaomi.mipicks",
        "com.heytap.market",
        "com.vivo.appstore",
        "org.fdroid.fdroid",
    )

    /**
     * System apps never count as sideloaded; any other app counts when its installer is null or
     * not in TRUSTED_INSTALLERS.
     */
    fun sideloaded(f: AppFacts): Boolean =
        !f.system && (f.installer == null || f.installer !in TRUSTED_INSTALLERS)

    /** Gibt einen Finding zurueck, oder null wenn unverdaechtig. */
    fun classify(f: AppFacts, sig: Signatures, self: String): Finding? {
        // The agent's own package is never reported.
        if (f.pkg == self) return null

        // Treffer in der Signatur-Liste haben hoechste Prioritaet.
        sig.malware[f.pkg]?.let {
            // This lookup comes before the system check, so listed system apps are also reported;
            // the map value is carried as a "sig:" key that reasonDe later unpacks.
            return Finding(f.pkg, f.label, "malware", listOf("sig:$it"))
        }
        if (f.system || f.pkg.isEmpty()) {
            // The match needs equality or a dot boundary: prefix "com.foo" matches "com.foo" and
            // "com.foo.bar" but not "com.foobar".
            if (sig.bloatPrefixes.any { f.pkg == it || f.pkg.startsWith("$it.") })
                return Finding(f.pkg, f.label, "bloat", listOf("bloat"))
            return null
        }
        // Regel: nur nicht-System-Apps aus externer Quelle dieser Klasse zuordnen.
        if (!sideloaded(f)) return null

        var score = 0
        val r = mutableListOf<String>()
        // Raises the score and records the key together, so reasons keep the order of the checks
        // below.
        fun add(w: Int, key: String) { score += w; r.add(key) }

        if (f.a11yEnabled) add(3, "a11y")        // Screen-Reading / Steuerung
        if (f.deviceAdmin) add(3, "admin")       // Schwer zu entfernen
        if (f.granted.any { it == P_SMS_READ || it == P_SMS_RECV || it == P_SMS_SEND })
            add(3, "sms")
        // Needs both microphone and camera granted plus no launcher entry.
        if (f.granted.contains(P_MIC) && f.granted.contains(P_CAM) && !f.hasLauncher)
            add(3, "stealth")                        // versteckte Spionage-App
        if (f.notifListener) add(2, "notif")     // liest alle Benachrichtigungen
        if (f.granted.contains(P_OVERLAY)) add(2, "overlay")
        if (f.granted.contains(P_INSTALL)) add(2, "install")
        if (f.granted.contains(P_STORAGE)) add(2, "storage")
        if (f.debuggable) add(2, "debug")
        // Adds weight only after another signal has fired, so a launcher-less app with nothing
        // else still scores 0.
        if (!f.hasLauncher && score > 0) add(1, "nolauncher")

        // A single weight-3 signal is enough; overlay (2) alone returns null, but overlay plus
        // nolauncher gives 3 and is reported.
        if (score < 3) return null
        // Inserted after the threshold check, so it adds no score.
        r.add(0, "sideload")          // Herkunftsgrund steht immer an erster Stelle
        return Finding(f.pkg, f.label, "risk", r)
    }

    fun reasonDe(key: String): String {
        // substring(4) strips "sig:" and leaves the signature-list value.
        if (key.startsWith("sig:")) return "Bekannte Schad-App (Signaturliste): ${key.substring(4)}"
        val map = mapOf(
            "sideload" to "nicht aus einem vertrauenswürdigen App-Store installiert",
            "a11y" to "Bedienungshilfen-Dienst aktiv (kann Eingaben mitlesen und steuern)",
            "admin" to "Geräteadministrator (schwer zu entfernen)",
            "sms" to "darf SMS lesen oder senden",
            "stealth" to "Kamera und Mikrofon, aber kein Startsymbol (versteckt)",
            "notif" to "liest alle Benachrichtigungen",
            "overlay" to "darf über anderen Apps zeichnen (Overlay)",
            "install" to "darf weitere Apps installieren",
            "storage" to "Zugriff auf den gesamten Speicher",
            "debug" to "als debugbar markiert",
            "nolauncher" to "ohne Startsymbol",
            "bloat" to "vorinstallierte, nicht sicherheitsrelevante App",
        )
        // Unknown keys are shown as the raw key.
        return map[key] ?: key
    }

    fun reasonsDe(f: Finding): String = f.reasons.joinToString("; ") { reasonDe(it) }
}
