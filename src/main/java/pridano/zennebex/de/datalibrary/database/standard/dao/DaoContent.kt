package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityContent

/**
 * The content table. The lookups by request url find the stored JSON answer (the row without a
 * type).
 */
@Dao
interface DaoContent {

    @Query("SELECT * FROM content WHERE url = :url AND type = '' LIMIT 1")
    fun getOneEntityContentWithRequestUrlLiveData(url: String): LiveData<EntityContent>

    @Query("SELECT * FROM content WHERE url = :url AND type = '' LIMIT 1")
    fun getOneEntityContentWithRequestUrl(url: String): EntityContent?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityContent(content: List<EntityContent>)
}
