package ru.solredex.track.internal

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Failed sends go through incrementRetry. deleteFailed then drops rows whose retry_count reached
 * the limit: with 3, an event goes after its third failure.
 */
@Dao
internal interface EventDao {

    @Insert
    suspend fun insert(event: EventEntity): Long

    /**
     * Returns the new row ids in the same order as the input list.
     */
    @Insert
    suspend fun insertAll(events: List<EventEntity>): List<Long>

    /** Выбирает до [limit] старейших событий (FIFO). */
    @Query("SELECT * FROM events ORDER BY created_at ASC LIMIT :limit")
    suspend fun getOldest(limit: Int): List<EventEntity>

    /** Возвращает очередную пачку событий для отправки. */
    suspend fun nextBatch(limit: Int): List<EventEntity> = getOldest(limit)

    /** Удаляет события по списку id. */
    @Query("DELETE FROM events WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /** Увеличивает счётчик попыток отправки. */
    @Query("UPDATE events SET retry_count = retry_count + 1 WHERE id IN (:ids)")
    suspend fun incrementRetry(ids: List<Long>)

    /** Удаляет события, превысившие лимит попыток. */
    @Query("DELETE FROM events WHERE retry_count >= :maxRetries")
    suspend fun deleteFailed(maxRetries: Int): Int

    /** Возвращает общее количество событий в очереди. */
    @Query("SELECT COUNT(*) FROM events")
    suspend fun count(): Int
}
