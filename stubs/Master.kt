// STAND-IN, not the real master. The master is a server that commands other machines, so it is not
// rebuilt here: this is a plain stand-in that lets the agent's jobs run against it. A JDK HttpsServer
// on 127.0.0.1 with a self-signed key pair made by keytool. It enrols devices with its pairing code,
// verifies their signed X-SEC-Device header, works out compliance from the posture they send, hands
// out queued commands and secret rotations once each, prints the results it gets back, and answers a
// VPN config. Commands come from its console, a line each (notify TEXT, report, scan, unenroll,
// rotate), or through queue().
package master

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class Master(port: Int = 0, var intervalSeconds: Int = 900, private val name: String = "Test-Master") {
    class Device(val id: String, var secret: String, val psk: String) {
        val commands = ConcurrentLinkedQueue<JSONObject>()
        val results = CopyOnWriteArrayList<JSONObject>()
        var posture = JSONObject()
        var rotate = false
        var leaving = false
    }

    val code = (100000 + SecureRandom().nextInt(900000)).toString()
    val devices = ConcurrentHashMap<String, Device>()
    val fingerprint: String
    val url: String
    private val server: HttpsServer
    private val next = AtomicInteger()

    init {
        val ks = File(Files.createTempDirectory("master").toFile(), "master.p12").path
        val pw = hex(16)
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC",
            "-storetype", "PKCS12", "-keystore", ks, "-storepass", pw, "-alias", "master",
            "-dname", "CN=127.0.0.1", "-validity", "365").inheritIO().start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { File(ks).inputStream().use { load(it, pw.toCharArray()) } }
        fingerprint = MessageDigest.getInstance("SHA-256").digest(store.getCertificate("master").encoded)
            .joinToString("") { "%02X".format(it) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pw.toCharArray()) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            createContext("/") { handle(it) }
            start()
        }
        url = "https://127.0.0.1:${server.address.port}"
    }

    fun stop() = server.stop(0)

    /** One console line (notify TEXT, report, scan, unenroll, rotate) for every enrolled device. */
    fun queue(line: String) {
        val type = line.substringBefore(' ').trim()
        require(type in setOf("notify", "report", "scan", "unenroll", "rotate")) { "unbekannter Befehl: $type" }
        for (d in devices.values) {
            if (type == "rotate") d.rotate = true
            else d.commands.add(JSONObject().put("id", "c${next.incrementAndGet()}").put("type", type)
                .put("message", line.substringAfter(' ', "")))
        }
    }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try { route(ex) } catch (e: Exception) { 400 to error(e.toString()) }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestMethod + " " + ex.requestURI.path
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
        if (path == "POST /api/device/enroll") return enroll(body)
        val d = verify(ex.requestHeaders.getFirst("X-SEC-Device")) ?: return 401 to error("Gerät nicht angemeldet")
        return when (path) {
            "POST /api/device/checkin" -> 200 to checkIn(d, body)
            "GET /api/device/vpn" -> 200 to JSONObject().put("config", "server=127.0.0.1\nidentity=${d.id}\npsk=${d.psk}")
            else -> 404 to error("unbekannter Pfad")
        }
    }

    private fun enroll(b: JSONObject): Pair<Int, JSONObject> {
        if (b.optString("code") != code) return 403 to error("Falscher Kopplungscode")
        val d = Device(hex(8), hex(24), hex(16))
        devices[d.id] = d
        println("eingeschrieben: ${d.id} ${b.optString("name")} (${b.optString("model")}, Android ${b.optString("osVersion")})")
        return 200 to JSONObject().put("deviceId", d.id).put("secret", d.secret).put("masterName", name)
            .put("intervalSeconds", intervalSeconds)
    }

    /** `deviceId.unixSeconds.hmac`: known device, within five minutes, HMAC-SHA256 under its secret. */
    private fun verify(header: String?): Device? {
        val (id, t, sig) = header?.split('.')?.takeIf { it.size == 3 } ?: return null
        val d = devices[id] ?: return null
        if (abs(System.currentTimeMillis() / 1000 - (t.toLongOrNull() ?: 0)) > 300) return null
        return d.takeIf { MessageDigest.isEqual(hmac(d.secret, "$id.$t").toByteArray(), sig.toByteArray()) }
    }

    private fun checkIn(d: Device, b: JSONObject): JSONObject {
        val results = b.optJSONArray("results") ?: JSONArray()
        for (i in 0 until results.length()) d.results.add(results.getJSONObject(i).also { println("${d.id}: $it") })
        if (d.leaving) devices.remove(d.id)
        d.posture = b.optJSONObject("posture") ?: JSONObject()
        fun p(k: String) = d.posture.optString(k)
        val failed = listOfNotNull("screenLock".takeIf { p(it) != "true" }, "diskEncryption".takeIf { p(it) != "true" },
            "osUpToDate".takeIf { p(it) != "true" }, "rootedOrJailbroken".takeIf { p(it) == "true" },
            "appThreats".takeIf { (p(it).toIntOrNull() ?: 0) > 0 })
        val out = JSONObject().put("intervalSeconds", intervalSeconds).put("compliance", JSONObject()
            .put("status", if (failed.isEmpty()) "compliant" else "noncompliant").put("access", failed.isEmpty())
            .put("reason", if (failed.isEmpty()) "Alle Prüfungen bestanden" else "${failed.size} Prüfungen nicht bestanden")
            .put("failed", JSONArray(failed)))
        val commands = JSONArray()
        while (true) commands.put(d.commands.poll()?.also { if (it.getString("type") == "unenroll") d.leaving = true } ?: break)
        out.put("commands", commands)
        if (d.rotate) {
            d.rotate = false
            d.secret = hex(24)
            out.put("rotate", JSONObject().put("secret", d.secret))
        }
        return out
    }

    private fun error(msg: String) = JSONObject().put("error", msg)

    private fun hex(n: Int) = ByteArray(n).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun hmac(key: String, msg: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        .doFinal(msg.toByteArray()).joinToString("") { "%02x".format(it) }
}

fun main(args: Array<String>) {
    val m = Master(args.firstOrNull()?.toInt() ?: 8443)
    println("Master: ${m.url}\nFingerabdruck: ${m.fingerprint}\nKopplungscode: ${m.code}")
    println("Befehle: notify TEXT | report | scan | unenroll | rotate")
    generateSequence(::readLine).forEach { line ->
        try { m.queue(line) } catch (e: IllegalArgumentException) { println(e.message) }
    }
}
