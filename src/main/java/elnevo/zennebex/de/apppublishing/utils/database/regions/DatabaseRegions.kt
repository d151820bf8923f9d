/*
 * Lazily builds one shared Room database over database_regions.db, with its regions table, per
 * process; queries may run on the main thread.
 */
package elnevo.zennebex.de.apppublishing.utils.database.regions

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The regions database of the former app version.
 */
@Database(entities = [EntityRegions::class], version = 1, exportSchema = false)
abstract class DatabaseRegions : RoomDatabase() {

    abstract fun regionsDao(): RegionsDao

    companion object {
        @Volatile
        private var instance: DatabaseRegions? = null

        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * synchronized keeps two threads from both building it.
         */
        fun getInstance(context: Context): DatabaseRegions =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, DatabaseRegions::class.java, "database_regions.db")
                    .allowMainThreadQueries()
                    .build()
                    .also { instance = it }
            }
    }
}
