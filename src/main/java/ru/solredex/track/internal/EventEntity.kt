package ru.solredex.track.internal

/**
 * createdAt defaults to the time of construction; props are held as one string rather than a map.
 */
internal data class EventEntity(
    val id: Long = 0,
    val eventType: String,
    val ts: Long,
    val sessionId: String?,
    val appVersion: String?,
    val osVersion: String?,
    val locale: String?,
    val propsJson: String,
    val retryCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
