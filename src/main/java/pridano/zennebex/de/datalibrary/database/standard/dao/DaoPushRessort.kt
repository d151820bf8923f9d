/*
 * Reads, stores and clears the push_ressort rows.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort

@Dao
interface DaoPushRessort {

    /**
     * Rows come back sorted by _id, the order callers see them in.
     */
    @Query("SELECT * FROM push_ressort ORDER BY _id")
    fun getAllPushRessorts(): List<EntityRessort>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRessorts(ressorts: List<EntityRessort>)

    /**
     * Empties the table, e.g. before a new list is inserted.
     */
    @Query("DELETE FROM push_ressort")
    fun deleteAllRessorts()
}
