/*
 * Pairs an HTTP status code with the response body as text.
 */
package com.evmevex.secagent

class HttpResult(val status: Int, val body: String)
