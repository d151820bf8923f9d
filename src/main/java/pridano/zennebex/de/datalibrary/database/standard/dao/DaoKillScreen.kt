/*
 * Fetches one kill_screen row by its _id.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityKillScreen

@Dao
interface DaoKillScreen {

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM kill_screen WHERE _id = :id")
    fun getKillScreenById(id: Int): EntityKillScreen?
}
