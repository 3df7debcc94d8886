/*
 * Registers the device with a server once and keeps the returned credentials in encrypted
 * preferences. ensureRegistered returns at once when both app_id and hmac_secret are stored.
 * Otherwise it runs register on the IO dispatcher. register builds a JSON body from the package
 * name, device id and android id, signs it together with a timestamp and nonce using the build
 * secret, and posts it. A successful answer is decoded and both values are stored. A 409, another
 * HTTP error or any thrown exception leaves storage unchanged and yields false. The device id and
 * both credentials share one preferences file, which reset clears.
 */
package ru.solredex.track.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.solredex.track.TrackConfig

/**
 * Управляет регистрацией устройства и хранением учётных данных.
 *
 * При первом запуске:
 * 1. Генерирует device_id (persistent UUID)
 * 2. Читает android_id
 * 3. Подписывает регистрационный запрос build_secret
 * 4. Получает app_id + hmac_secret от сервера
 * 5. Сохраняет их в EncryptedSharedPreferences
 *
 * При последующих запросах — только читает сохранённые учётные данные.
 */
class AuthManager(
    private val context: Context,
    private val config: TrackConfig,
) {
    /**
     * All three keys live in the same "track_sdk_secure" file, so removing them in reset brings
     * back the first-run state.
     */
    companion object {
        private const val TAG = "TrackAuth"
        private const val KEY_APP_ID = "app_id"
        private const val KEY_HMAC_SECRET = "hmac_secret"
        private const val KEY_DEVICE_ID = "device_id"
    }

    /**
     * ignoreUnknownKeys lets the server response carry fields that RegisterResponse lacks without
     * failing the decode. encodeDefaults writes default-valued fields into the request body, so
     * they are part of the signed bytes too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Each phase has a 15-second limit. A stalled server makes execute throw, which
     * ensureRegistered catches and turns into false.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Lazy, so the keystore-backed master key and the encrypted file are opened on first use of
     * appId, hmacSecret, deviceId or reset, not in the constructor.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "track_sdk_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    // ── Public API ───────────────────────────────────────────────────────

    /** Сохранённый app_id (null если не зарегистрирован). */
    val appId: String? get() = prefs.getString(KEY_APP_ID, null)

    /** Сохранённый hmac_secret (null если не зарегистрирован). */
    val hmacSecret: String? get() = prefs.getString(KEY_HMAC_SECRET, null)

    /** Устойчивый device_id (генерируется при первом вызове). */
    val deviceId: String
        get() {
            // The first read stores a random UUID, and later reads return that same value until
            // reset removes it.
            var id = prefs.getString(KEY_DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(KEY_DEVICE_ID, id).apply()
            }
            return id
        }

    /**
     * Both values must be present. A state holding only one of them counts as unregistered and
     * leads to a new registration.
     */
    val isRegistered: Boolean get() = appId != null && hmacSecret != null

    /**
     * Проверяет наличие учётных данных. Если они отсутствуют —
     * выполняет регистрацию на сервере.
     *
     * @return true если учётные данные доступны после вызова
     */
    suspend fun ensureRegistered(): Boolean = withContext(Dispatchers.IO) {
        // Fast path: with stored credentials no network call is made.
        if (isRegistered) return@withContext true

        try {
            val response = register()
            if (response != null) {
                // Both values go through one editor, so they are committed together. apply writes
                // to disk asynchronously, but later reads see the values at once.
                prefs.edit()
                    .putString(KEY_APP_ID, response.appId)
                    .putString(KEY_HMAC_SECRET, response.hmacSecret)
                    .apply()
                log("Registered: app_id=${response.appId}")
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Failures from the network, from decoding a 2xx body or from the preferences end up
            // here. They are logged through Log.e whether or not debug logging is on.
            logError("Registration failed: ${e.message}")
            false
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────

    private suspend fun register(): RegisterResponse? {
        val body = RegisterRequest(
            packageName = config.packageName,
            deviceId = deviceId,
            androidId = DeviceInfo.getAndroidId(context),
        )
        val bodyJson = json.encodeToString(RegisterRequest.serializer(), body)
        // These exact bytes are both signed and sent as the body, so the server can recompute the
        // signature over what it received.
        val bodyBytes = bodyJson.toByteArray(Charsets.UTF_8)

        // Unix seconds, for example 1700000000123 ms becomes 1700000000.
        val timestamp = System.currentTimeMillis() / 1000
        // A fresh random nonce for each request.
        val nonce = UUID.randomUUID().toString()
        val message = SignatureUtil.buildRegisterMessage(
            packageName = config.packageName,
            timestamp = timestamp,
            nonce = nonce,
            body = bodyBytes,
        )
        // The hex signature travels in X-Signature, with the timestamp and nonce in their own
        // headers, so the server can rebuild the signed message.
        val signature = SignatureUtil.hmacSha256Hex(config.buildSecret, message)

        val request = Request.Builder()
            .url("${config.baseUrl}/v1/register")
            .post(bodyBytes.toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("X-Timestamp", timestamp.toString())
            .header("X-Nonce", nonce)
            .header("X-Signature", signature)
            .header("User-Agent", "track-sdk/${config.appVersion}")
            .build()

        // use closes the response. The body is read once before branching and becomes "" when
        // absent, so the error log can include it.
        return httpClient.newCall(request).execute().use { resp ->
            val respBody = resp.body?.string() ?: ""
            when {
                resp.isSuccessful -> {
                    log("Register OK: ${resp.code}")
                    // A malformed body throws here, and the exception propagates to
                    // ensureRegistered.
                    json.decodeFromString(RegisterResponse.serializer(), respBody)
                }
                // 409 is logged only as debug and returns null, so ensureRegistered reports false
                // and stores nothing.
                resp.code == 409 -> {
                    log("Register: already registered (409)")
                    null
                }
                else -> {
                    logError("Register failed: HTTP ${resp.code}, body=$respBody")
                    null
                }
            }
        }
    }

    /**
     * Сбрасывает учётные данные. The device id goes too: the server answers 409 to a device it
     * knows, so only a new id registers again.
     */
    fun reset() {
        // isRegistered turns false immediately, and the next deviceId read generates a new UUID.
        prefs.edit()
            .remove(KEY_APP_ID)
            .remove(KEY_HMAC_SECRET)
            .remove(KEY_DEVICE_ID)
            .apply()
    }

    /**
     * Debug messages appear only when config.debugLogging is set, while logError always writes.
     */
    private fun log(msg: String) {
        if (config.debugLogging) Log.d(TAG, msg)
    }

    private fun logError(msg: String) {
        Log.e(TAG, msg)
    }
}
