/*
 * Reads and stores url rows, each identified by its key.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl

@Dao
interface DaoUrl {

    /**
     * The column is quoted with backticks because key is an SQL keyword. Returns null for an
     * unknown key.
     */
    @Query("SELECT * FROM urls WHERE `key` = :key LIMIT 1")
    fun getUrlWithKey(key: String): EntityUrl?

    // a stored key is replaced (unique index on key)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityUrl(urls: List<EntityUrl>)
}
