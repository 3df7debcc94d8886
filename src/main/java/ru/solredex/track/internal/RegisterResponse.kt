/*
 * Decoded registration reply with snake_case JSON keys.
 */
package ru.solredex.track.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so any missing key fails decoding.
 */
@Serializable
internal data class RegisterResponse(
    @SerialName("app_id") val appId: String,
    @SerialName("hmac_secret") val hmacSecret: String,
    @SerialName("server_ts") val serverTs: Long
)
