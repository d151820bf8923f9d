/*
 * Keeps the user's ressort rows in their own Room file, ressort_entity.db. One lazily built
 * instance is shared, and main-thread queries may use it.
 */
package pridano.zennebex.de.datalibrary.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Holds the user's ressort order. Callers open it with getInstance and close it with
 * destroyInstance.
 */
@Database(entities = [RessortEntity::class], version = 1, exportSchema = false)
abstract class RessortEntityDatabase : RoomDatabase() {

    abstract fun ressortEntityDao(): RessortEntityDao

    companion object {
        private var instance: RessortEntityDatabase? = null

        @Synchronized
        fun getInstance(context: Context): RessortEntityDatabase? {
            if (instance == null) {
                instance = Room.databaseBuilder(context.applicationContext, RessortEntityDatabase::class.java, "ressort_entity.db")
                    .allowMainThreadQueries()
                    .build()
            }
            return instance
        }

        @Synchronized
        fun destroyInstance() {
            // Closing before clearing means the next getInstance builds a fresh database instead
            // of handing back a closed one.
            instance?.close()
            instance = null
        }
    }
}
