/*
 * Reads, stores and clears the rows of the gdpr table.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGDPR

@Dao
interface DaoGdpr {

    @Query("SELECT * FROM gdpr")
    fun getAllEntitiesGDPR(): List<EntityGDPR>

    /**
     * A row with an existing primary key overwrites the stored row instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGdpr(entries: List<EntityGDPR>)

    @Query("DELETE FROM gdpr")
    fun deleteAllGdpr()
}
