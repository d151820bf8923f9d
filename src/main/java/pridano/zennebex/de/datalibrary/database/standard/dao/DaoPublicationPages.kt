/*
 * Stores publication page rows; no reads are defined here.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPublicationPages

@Dao
interface DaoPublicationPages {

    /**
     * A page whose primary key is already stored is overwritten instead of duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityPublicationPages(pages: List<EntityPublicationPages>)
}
