package pridano.zennebex.de.datalibrary.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface RessortEntityDao {

    // rowid keeps the order in which the rows were inserted, which is the user's order
    @Query("SELECT * FROM ressort_entity ORDER BY rowid")
    fun getAllRessortEntities(): List<RessortEntity>

    @Query("DELETE FROM ressort_entity")
    fun deleteAllEntities()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRessortEntities(entities: List<RessortEntity>)

    @Update
    fun updateOneEntity(entity: RessortEntity)
}
