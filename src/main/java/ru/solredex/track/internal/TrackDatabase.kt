/*
 * Defines the Room database of EventEntity rows and hands out a single process-wide instance built
 * from the application context. The double-checked lock lets concurrent first callers build it
 * only once. A schema version change discards stored events rather than migrating them.
 */
package ru.solredex.track.internal

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [EventEntity::class], version = 1, exportSchema = false)
internal abstract class TrackDatabase : RoomDatabase() {
    abstract fun eventDao(): EventDao

    companion object {
        @Volatile
        private var INSTANCE: TrackDatabase? = null

        fun get(context: Context): TrackDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TrackDatabase::class.java,
                    "track_sdk.db"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
