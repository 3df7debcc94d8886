/*
 * Wraps the event DAO from TrackDatabase so that every store operation is a suspend call that
 * switches to Dispatchers.IO. Callers can use it from any coroutine without blocking their own
 * thread.
 */
package ru.solredex.track.internal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EventStore(context: Context) {

    private val dao = TrackDatabase.get(context).eventDao()

    suspend fun add(event: EventEntity): Long = withContext(Dispatchers.IO) {
        dao.insert(event)
    }

    suspend fun addAll(events: List<EventEntity>): List<Long> = withContext(Dispatchers.IO) {
        dao.insertAll(events)
    }

    suspend fun nextBatch(limit: Int): List<EventEntity> = withContext(Dispatchers.IO) {
        dao.getOldest(limit)
    }

    suspend fun delete(ids: List<Long>) = withContext(Dispatchers.IO) {
        // An empty id list returns at once without calling the DAO.
        if (ids.isNotEmpty()) dao.deleteByIds(ids)
    }

    suspend fun incrementRetry(ids: List<Long>) = withContext(Dispatchers.IO) {
        // This uses the same empty-list guard as delete, so no DAO call is made for an empty list.
        if (ids.isNotEmpty()) dao.incrementRetry(ids)
    }

    suspend fun count(): Int = withContext(Dispatchers.IO) {
        dao.count()
    }

    suspend fun deleteFailed(maxRetries: Int): Int = withContext(Dispatchers.IO) {
        dao.deleteFailed(maxRetries)
    }
}
