package com.evmevex.secagent

/** Ein Befund fuer eine einzelne App. */
data class Finding(
    val pkg: String,
    val label: String,
    val kind: String,        // malware | bloat | risk
    val reasons: List<String>,
)
