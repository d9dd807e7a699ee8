/*
 * Room queries over the events table that treat it as a persistent queue. Batches are read oldest
 * first, and failed sends raise a retry count. Rows are later purged by retry limit, by age, or by
 * trimming the oldest.
 */
package ai.aegis.sdk.core

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface EventDao {
    /**
     * Rows whose retry_count has reached maxRetries are skipped here, so they stay stored until
     * deleteMaxRetried removes them.
     */
    @Query("SELECT * FROM events WHERE retry_count < :maxRetries ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getBatch(limit: Int, maxRetries: Int): List<EventEntity>

    @Query("SELECT COUNT(*) FROM events")
    suspend fun getCount(): Int

    @Insert
    suspend fun insert(event: EventEntity)

    @Query("DELETE FROM events WHERE message_id IN (:messageIds)")
    suspend fun deleteByMessageIds(messageIds: List<String>)

    @Query("UPDATE events SET retry_count = retry_count + 1 WHERE message_id IN (:messageIds)")
    suspend fun incrementRetryCount(messageIds: List<String>)

    @Query("DELETE FROM events WHERE retry_count >= :maxRetries")
    suspend fun deleteMaxRetried(maxRetries: Int)

    @Query("DELETE FROM events WHERE timestamp < :timestamp")
    suspend fun deleteOlderThan(timestamp: Long)

    @Query("DELETE FROM events WHERE id IN (SELECT id FROM events ORDER BY timestamp ASC LIMIT :count)")
    suspend fun deleteOldest(count: Int)
}
