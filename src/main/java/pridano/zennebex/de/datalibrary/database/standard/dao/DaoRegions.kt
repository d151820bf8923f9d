/*
 * Reads, adds and deletes region rows by numeric id or id string, with or without observing.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion

@Dao
interface DaoRegions {

    /**
     * Both list queries sort by _id, so the observed list and the blocking list have the same
     * order.
     */
    @Query("SELECT * FROM regions ORDER BY _id")
    fun getRegionsLiveData(): LiveData<List<EntityRegion>>

    @Query("SELECT * FROM regions ORDER BY _id")
    fun getRegions(): List<EntityRegion>

    /**
     * Returns null when no region has that id.
     */
    @Query("SELECT * FROM regions WHERE _id = :id")
    fun getRegionById(id: Int): EntityRegion?

    @Query("SELECT * FROM regions WHERE idString = :idString LIMIT 1")
    fun getRegionByIdString(idString: String?): EntityRegion?

    @Delete
    fun deleteRegions(regions: List<EntityRegion>)

    /**
     * A region whose primary key already exists is overwritten with the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addRegions(regions: List<EntityRegion>)
}
