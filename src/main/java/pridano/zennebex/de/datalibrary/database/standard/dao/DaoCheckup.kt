package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface DaoCheckup {

    /**
     * @return true when an issue downloaded from [url] is stored (a content row with a type)
     */
    @Query("SELECT EXISTS(SELECT 1 FROM content WHERE url = :url AND type != '')")
    fun isContentExisting(url: String): Boolean
}
