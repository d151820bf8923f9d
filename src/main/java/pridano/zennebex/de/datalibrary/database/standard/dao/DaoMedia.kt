/*
 * Stores, lists, deletes and observes media rows, which are looked up by name.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityMedia

@Dao
interface DaoMedia {

    /**
     * The LiveData emits null while no row has that name.
     */
    @Query("SELECT * FROM media WHERE name = :name LIMIT 1")
    fun getMediaByNameLiveData(name: String): LiveData<EntityMedia>

    /**
     * Sets the path on every row with that name. When no row matches, nothing changes.
     */
    @Query("UPDATE media SET path = :path WHERE name = :name")
    fun updateMediaPath(name: String, path: String)

    @Query("SELECT * FROM media")
    fun getAllMediaPlain(): List<EntityMedia>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMedia(media: List<EntityMedia>)

    @Delete
    fun deleteMedia(media: List<EntityMedia>)
}
