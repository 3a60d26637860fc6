package com.evmevex.secagent

/** Raw facts about one installed app. */
data class AppFacts(
    val pkg: String,
    val label: String,
    val system: Boolean,
    val installer: String?,
    val debuggable: Boolean,
    val granted: Set<String>,     // granted permissions
    val a11yEnabled: Boolean,     // enabled as an accessibility service
    val notifListener: Boolean,   // registered as a notification listener
    val deviceAdmin: Boolean,     // registered as a device administrator
    val hasLauncher: Boolean,     // has a launcher entry
)
