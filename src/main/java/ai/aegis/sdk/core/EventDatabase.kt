/*
 * Room database at schema version 1 that holds only the events table and exposes its DAO.
 */
package ai.aegis.sdk.core

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [EventEntity::class], version = 1)
abstract class EventDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao
}
