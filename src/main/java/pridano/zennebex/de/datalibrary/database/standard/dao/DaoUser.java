/*
 * Reads, stores and deletes the user row, and can read only its selected region.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser;

/**
 * The user table. Java, because Kotlin callers use both getX() and the property form .x.
 */
@Dao
public interface DaoUser {

    /**
     * LIMIT 1 treats the table as holding a single user; the LiveData emits null when there is
     * none.
     */
    @Query("SELECT * FROM user LIMIT 1")
    LiveData<EntityUser> getUser();

    @Query("SELECT * FROM user LIMIT 1")
    EntityUser getUserPlain();

    /**
     * Boxed Integer, so the result is null when no user row exists or no region is selected.
     */
    @Query("SELECT selected_region FROM user LIMIT 1")
    Integer getUserRegionId();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertUser(EntityUser user);

    /**
     * Deletes by primary key; an entity that is not stored changes nothing.
     */
    @Delete
    void deleteUser(EntityUser user);
}
