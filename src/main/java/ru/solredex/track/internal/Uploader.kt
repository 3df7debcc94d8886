/*
 * Sends a batch of stored events to the server as one signed JSON POST and turns the HTTP outcome
 * into an UploadResult. upload builds the body with buildBodyBytes, signs those same bytes in
 * buildRequest, then sorts the response by status code. One Json instance serves batch encoding,
 * response decoding and props parsing. The class keeps no state that changes between calls.
 */
package ru.solredex.track.internal

import android.util.Log
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class Uploader(
    private val baseUrl: String,
    private val appId: String,
    private val hmacSecret: String,
    private val appVersion: String,
    private val debugLogging: Boolean
) {
    /**
     * ignoreUnknownKeys lets response decoding ignore extra server fields, and encodeDefaults
     * makes fields left at their default values still appear in the batch JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Each of connect, read and write has its own 20-second limit.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * execute() blocks the calling thread, and nothing in this method moves the call to another
     * thread.
     */
    suspend fun upload(events: List<EventEntity>, deviceId: String): UploadResult {
        // An empty batch returns Success(0) without making a network call.
        if (events.isEmpty()) {
            return UploadResult.Success(0)
        }

        try {
            val bodyBytes = buildBodyBytes(events, deviceId)
            val request = buildRequest(bodyBytes)

            // use closes the response on every branch, and a missing body is read as an empty
            // string.
            return httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: ""

                when {
                    response.isSuccessful -> {
                        // If a 2xx body can't be decoded, all sent events count as received, so 5
                        // events plus an unreadable 200 body give Success(5).
                        val eventsResponse = try {
                            json.decodeFromString(EventsResponse.serializer(), responseBody)
                        } catch (e: Exception) {
                            // If we can't parse response, assume all accepted
                            EventsResponse(events.size, 0, 0L)
                        }
                        log("Upload OK: ${response.code}, received=${eventsResponse.received}")
                        UploadResult.Success(eventsResponse.received)
                    }
                    // Only 4xx maps to ClientError, and every other unsuccessful code, such as 3xx
                    // or 5xx, becomes ServerError.
                    response.code in 400..499 -> {
                        logError("Upload client error: HTTP ${response.code}, body=$responseBody")
                        UploadResult.ClientError(response.code, responseBody)
                    }
                    else -> {
                        logError("Upload server error: HTTP ${response.code}, body=$responseBody")
                        UploadResult.ServerError(response.code, responseBody)
                    }
                }
            }
        } catch (e: IOException) {
            logError("Upload network error: ${e.message}")
            return UploadResult.NetworkError(e)
        } catch (e: Exception) {
            logError("Upload unexpected error: ${e.message}")
            return UploadResult.NetworkError(e)
        }
    }

    private fun buildBodyBytes(events: List<EventEntity>, deviceId: String): ByteArray {
        // Every DTO takes the deviceId argument rather than a per-entity value.
        val eventDtos = events.map { entity ->
            EventDto(
                event = entity.eventType,
                deviceId = deviceId,
                ts = entity.ts,
                sessionId = entity.sessionId,
                appVersion = entity.appVersion,
                osVersion = entity.osVersion,
                locale = entity.locale,
                props = parseProps(entity.propsJson)
            )
        }

        val batch = EventsBatch(events = eventDtos)
        val jsonStr = json.encodeToString(EventsBatch.serializer(), batch)
        return jsonStr.toByteArray(Charsets.UTF_8)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun buildRequest(bodyBytes: ByteArray): Request {
        // The timestamp is in whole seconds and the nonce is new for each request, so two uploads
        // of the same batch carry different signatures.
        val timestamp = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString()

        // The signed message covers appId, timestamp, nonce and body, so the headers below must
        // send exactly these values.
        val message = SignatureUtil.buildEventsMessage(appId, timestamp, nonce, bodyBytes)
        val signature = SignatureUtil.hmacSha256Hex(hmacSecret, message)

        return Request.Builder()
            .url("$baseUrl/v1/events")
            .post(bodyBytes.toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("X-App-Id", appId)
            .header("X-Timestamp", timestamp.toString())
            .header("X-Nonce", nonce)
            .header("X-Signature", signature)
            .header("User-Agent", "track-sdk/$appVersion")
            .build()
    }

    private fun parseProps(jsonStr: String): Map<String, String> {
        // Any decode failure, for example the text "{", gives an empty map, and the event is still
        // sent with no props.
        return try {
            json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), jsonStr)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    private fun log(message: String) {
        // Debug messages appear only when debugLogging is on, while logError always writes.
        if (debugLogging) {
            Log.d(TAG, message)
        }
    }

    private fun logError(message: String) {
        Log.e(TAG, message)
    }

    companion object {
        private const val TAG = "TrackUploader"
    }
}
