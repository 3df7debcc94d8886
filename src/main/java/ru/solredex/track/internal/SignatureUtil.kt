/*
 * Computes lowercase hex SHA-256 digests and HMAC-SHA256 values over UTF-8 text. The two message
 * builders differ only in their leading identifier. Each joins that identifier, the timestamp, the
 * nonce and the body's SHA-256 with dots, so the body enters the message only as its hash.
 */
package ru.solredex.track.internal

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object SignatureUtil {
    private const val HMAC_ALGO = "HmacSHA256"
    private const val HASH_ALGO = "SHA-256"
    private const val HEX_CHARS = "0123456789abcdef"

    fun hmacSha256Hex(secret: String, message: String): String {
        val mac = Mac.getInstance(HMAC_ALGO)
        // Both key and message are encoded as UTF-8, so a matching signer must use the same
        // encoding to produce the same hex.
        val key = SecretKeySpec(secret.toByteArray(Charsets.UTF_8), HMAC_ALGO)
        mac.init(key)
        val result = mac.doFinal(message.toByteArray(Charsets.UTF_8))
        return result.toHexLowercase()
    }

    fun sha256Hex(body: ByteArray): String {
        val digest = MessageDigest.getInstance(HASH_ALGO)
        val result = digest.digest(body)
        return result.toHexLowercase()
    }

    fun buildRegisterMessage(
        packageName: String,
        timestamp: Long,
        nonce: String,
        body: ByteArray
    ): String {
        // For example, package a.b, timestamp 100 and nonce n give a.b.100.n followed by a dot and
        // 64 hex characters; dots already in the package name are not escaped.
        return "$packageName.$timestamp.$nonce.${sha256Hex(body)}"
    }

    fun buildEventsMessage(
        appId: String,
        timestamp: Long,
        nonce: String,
        body: ByteArray
    ): String {
        return "$appId.$timestamp.$nonce.${sha256Hex(body)}"
    }

    private fun ByteArray.toHexLowercase(): String {
        val out = StringBuilder(size * 2)
        for (b in this) {
            // Masking with 0xff maps a signed byte into 0..255, so byte -1 becomes 255 and prints
            // as ff.
            val value = b.toInt() and 0xff
            out.append(HEX_CHARS[value ushr 4])
            out.append(HEX_CHARS[value and 0x0f])
        }
        return out.toString()
    }
}
