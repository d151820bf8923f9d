/*
 * Exposes every ad_config row as LiveData, which Room re-emits each time the table changes.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAdConfig

@Dao
interface DaoAdConfig {

    @Query("SELECT * FROM ad_config")
    fun getAllAdEntitiesLiveData(): LiveData<List<EntityAdConfig>>
}
