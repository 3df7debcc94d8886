/*
 * Decoded server reply to an event upload.
 */
package ru.solredex.track.internal

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing duplicates key decodes as 0.
 */
@Serializable
internal data class EventsResponse(
    val received: Int,
    val duplicates: Int = 0,
    @SerialName("server_ts") val serverTs: Long
)
