/*
 * Stores and reads offline_cache rows and selects the ones stored before a given time.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache

@Dao
interface DaoOfflineCache {

    /**
     * Returns an empty list when nothing is cached.
     */
    @Query("SELECT * FROM offline_cache")
    fun getAllEntityOfflineCache(): List<EntityOfflineCache>

    /**
     * An entry whose primary key is already stored is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntitiesOfflineCache(entities: List<EntityOfflineCache>)

    /**
     * @param millis epoch milliseconds; entries stored before it are returned
     */
    @Query("SELECT * FROM offline_cache WHERE timestamp < :millis")
    fun getAllEntitiesOfflineCacheOlderThan(millis: Long): List<EntityOfflineCache>
}
