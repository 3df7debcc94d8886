/*
 * A serializable wrapper that puts a list of EventDto under a single events field.
 */
package ru.solredex.track.internal

import kotlinx.serialization.Serializable

@Serializable
internal data class EventsBatch(
    val events: List<EventDto>,
)
