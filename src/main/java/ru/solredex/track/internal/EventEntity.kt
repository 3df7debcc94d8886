/*
 * Defines a Room row in the events table that stores one event, with its props flattened into a
 * single string column.
 */
package ru.solredex.track.internal

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert; retryCount starts at 0, and createdAt takes the
 * clock time when the object is built.
 */
@Entity(tableName = "events")
internal data class EventEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    @ColumnInfo(name = "event_type")
    val eventType: String,
    val ts: Long,
    @ColumnInfo(name = "session_id")
    val sessionId: String?,
    @ColumnInfo(name = "app_version")
    val appVersion: String?,
    @ColumnInfo(name = "os_version")
    val osVersion: String?,
    val locale: String?,
    @ColumnInfo(name = "props_json")
    val propsJson: String,
    @ColumnInfo(name = "retry_count")
    val retryCount: Int = 0,
    @ColumnInfo(name = "created_at")
    val createdAt: Long = System.currentTimeMillis(),
)
