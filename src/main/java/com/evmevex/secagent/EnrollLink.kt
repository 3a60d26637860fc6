/*
 * Bundles a URL, a fingerprint and a code as one immutable value.
 */
package com.evmevex.secagent

data class EnrollLink(val url: String, val fingerprint: String, val code: String)
