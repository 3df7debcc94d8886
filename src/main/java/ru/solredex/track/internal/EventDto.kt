/*
 * Describes one event as a kotlinx.serialization record whose snake_case JSON keys map onto Kotlin
 * property names.
 */
package ru.solredex.track.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only event, deviceId and ts are required; missing optional fields decode to null, and props to
 * an empty map.
 */
@Serializable
internal data class EventDto(
    val event: String,
    @SerialName("device_id") val deviceId: String,
    val ts: Long,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    val locale: String? = null,
    val props: Map<String, String> = emptyMap(),
)
