package ru.solredex.stubs.track

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * STAND-IN for the real track server (the one at `TrackConfig.baseUrl`), written from the SDK's own calls
 * (AuthManager, Uploader, SignatureUtil). Plain HTTP on 127.0.0.1 (JDK HttpServer), started in the JVM by
 * the tests and the example; point `TrackConfig.baseUrl` at [baseUrl].
 * - `POST /v1/register`: X-Signature must be HMAC-SHA256(buildSecret,
 *   "<package_name>.<X-Timestamp>.<X-Nonce>.<sha256 hex of body>"); answers `{app_id, hmac_secret, server_ts}`
 *   with fresh credentials for a new device_id, 409 for one it has registered already.
 * - `POST /v1/events`: X-App-Id must be an issued app and X-Signature HMAC-SHA256(its hmac_secret,
 *   "<app_id>.<X-Timestamp>.<X-Nonce>.<sha256 hex of body>"); answers `{received, duplicates, server_ts}`
 *   (duplicates: events identical to ones already received).
 * A bad signature or unknown app gets 401. [eventsStatus] makes `/v1/events` answer that status instead
 * (tests of 4xx/5xx). Everything received is kept in [registrations], [events] and [requests].
 */
class TrackServerStub(private val packageName: String, private val buildSecret: String) : AutoCloseable {

    class Recorded(val path: String, val headers: Map<String, String>, val body: ByteArray)
    class Registration(val request: JsonObject, val appId: String, val hmacSecret: String)
    class Received(val appId: String, val event: JsonObject)

    val requests = CopyOnWriteArrayList<Recorded>()
    val registrations = CopyOnWriteArrayList<Registration>()
    val events = CopyOnWriteArrayList<Received>()

    /** When set, `/v1/events` answers this status (after recording the request) and keeps nothing. */
    @Volatile var eventsStatus: Int? = null

    private val apps = ConcurrentHashMap<String, String>()
    private val devices = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/register") { ex -> handle(ex, ::register) }
        server.createContext("/v1/events") { ex -> handle(ex, ::receiveEvents) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun register(headers: Map<String, String>, body: ByteArray): Pair<Int, String> {
        val request = Json.parseToJsonElement(body.decodeToString()).jsonObject
        val pkg = request["package_name"]?.jsonPrimitive?.content
        if (pkg != packageName) return 403 to """{"error":"unknown package"}"""
        if (!signedBy(buildSecret, pkg, headers, body)) return 401 to """{"error":"bad signature"}"""
        val device = request["device_id"]?.jsonPrimitive?.content ?: return 400 to """{"error":"no device_id"}"""
        if (!devices.add(device)) return 409 to """{"error":"device already registered"}"""
        val appId = "app-" + UUID.randomUUID().toString().take(8)
        val secret = UUID.randomUUID().toString().replace("-", "")
        apps[appId] = secret
        registrations += Registration(request, appId, secret)
        return 200 to buildJsonObject {
            put("app_id", appId); put("hmac_secret", secret); put("server_ts", now())
        }.toString()
    }

    private fun receiveEvents(headers: Map<String, String>, body: ByteArray): Pair<Int, String> {
        eventsStatus?.let { return it to """{"error":"status $it chosen by the test"}""" }
        val appId = headers["x-app-id"] ?: return 401 to """{"error":"no app id"}"""
        val secret = apps[appId] ?: return 401 to """{"error":"unknown app"}"""
        if (!signedBy(secret, appId, headers, body)) return 401 to """{"error":"bad signature"}"""
        val batch = Json.parseToJsonElement(body.decodeToString()).jsonObject["events"]!!.jsonArray
        var duplicates = 0
        for (e in batch) {
            val event = e.jsonObject
            if (events.any { it.appId == appId && it.event == event }) duplicates++ else events += Received(appId, event)
        }
        return 200 to buildJsonObject {
            put("received", batch.size); put("duplicates", duplicates); put("server_ts", now())
        }.toString()
    }

    private fun signedBy(secret: String, id: String, headers: Map<String, String>, body: ByteArray): Boolean {
        val ts = headers["x-timestamp"] ?: return false
        val nonce = headers["x-nonce"] ?: return false
        val message = "$id.$ts.$nonce.${hex(MessageDigest.getInstance("SHA-256").digest(body))}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        val expected = hex(mac.doFinal(message.toByteArray()))
        return MessageDigest.isEqual(expected.toByteArray(), (headers["x-signature"] ?: "").toByteArray())
    }

    private fun handle(ex: HttpExchange, route: (Map<String, String>, ByteArray) -> Pair<Int, String>) {
        try {
            val body = ex.requestBody.readBytes()
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
            requests += Recorded(ex.requestURI.path, headers, body)
            val (status, text) = if (ex.requestMethod != "POST") 405 to """{"error":"POST only"}"""
            else try { route(headers, body) } catch (e: Exception) { 400 to """{"error":"bad request"}""" }
            val bytes = text.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } finally {
            ex.close()
        }
    }

    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
