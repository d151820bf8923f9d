/*
 * Reads and stores the general_config rows with blocking calls.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGeneralConfig

@Dao
interface DaoGeneralConfig {

    @Query("SELECT * FROM general_config")
    fun getGeneralConfigPlain(): List<EntityGeneralConfig>

    /**
     * An existing row with the same primary key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGeneralConfig(config: EntityGeneralConfig)
}
