package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityHtAccess

@Dao
interface DaoHtAccess {

    // The Repository asks with scheme and host, WebViewFragment with the bare host of an auth request.
    @Query("SELECT * FROM ht_access WHERE baseUrl = :baseUrl OR baseUrl LIKE '%://' || :baseUrl OR baseUrl LIKE '%://' || :baseUrl || ':%' LIMIT 1")
    fun getHtAccessByBaseUrl(baseUrl: String): EntityHtAccess?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHtAccess(entries: List<EntityHtAccess>)
}
