/*
 * Observes the purchases and access_groups tables and replaces or clears the stored access groups.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAccessGroup
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPurchase

@Dao
interface DaoPurchase {

    @Query("SELECT * FROM purchases")
    fun getAllPurchases(): LiveData<List<EntityPurchase>>

    @Query("SELECT * FROM access_groups")
    fun getAllAccessGroups(): LiveData<List<EntityAccessGroup>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAccessGroups(accessGroups: List<EntityAccessGroup>)

    /**
     * Clears every access group; purchases are not touched.
     */
    @Query("DELETE FROM access_groups")
    fun deleteAllAccessGroups()
}
