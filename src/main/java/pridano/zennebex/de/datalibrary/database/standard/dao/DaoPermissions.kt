/*
 * Reads the permissions table, either observed or as a blocking call, and deletes or stores its
 * rows.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission

@Dao
interface DaoPermissions {

    /**
     * Returns LiveData that re-emits the whole list after each change to the table.
     */
    @Query("SELECT * FROM permissions")
    fun getPermissions(): LiveData<List<EntityPermission>>

    @Query("SELECT * FROM permissions")
    fun getPermissionsPlain(): List<EntityPermission>

    /**
     * Rows are matched by primary key; rows not in the table are ignored.
     */
    @Delete
    fun delete(permissions: List<EntityPermission>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(permissions: List<EntityPermission>)
}
