/*
 * Holds the malware map and bloat prefix list loaded by Scanner.signatures.
 */
package com.evmevex.secagent

data class Signatures(
    val malware: Map<String, String>,
    val bloatPrefixes: List<String>,
)
