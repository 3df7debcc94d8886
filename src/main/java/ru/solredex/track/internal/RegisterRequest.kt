/*
 * Registration request body, serialized with snake_case JSON keys.
 */
package ru.solredex.track.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * androidId is optional and defaults to null.
 */
@Serializable
internal data class RegisterRequest(
    @SerialName("package_name") val packageName: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("android_id") val androidId: String? = null
)
