/*
 * One queued event row. It stores the serialized event bytes, a message id used by batch deletes
 * and retry updates, a timestamp for ordering, and a retry count.
 */
package ai.aegis.sdk.core

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "message_id") val messageId: String,
    @ColumnInfo(name = "event_data") val eventData: ByteArray,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "retry_count") val retryCount: Int
)
