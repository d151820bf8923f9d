/*
 * Room DAO reading all stored regions as LiveData that follows the table.
 */
package elnevo.zennebex.de.apppublishing.utils.database.regions

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface RegionsDao {

    @Query("SELECT * FROM regions")
    fun getAllEntityRegionsLiveData(): LiveData<List<EntityRegions>>
}
