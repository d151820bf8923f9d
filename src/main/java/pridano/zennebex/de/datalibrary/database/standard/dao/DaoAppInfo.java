package pridano.zennebex.de.datalibrary.database.standard.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAppInfo;
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUserConfig;

/**
 * The app info row and the user's configuration (a JSON object text). Java, because Kotlin
 * callers use both getX() and the property form .x.
 */
@Dao
public abstract class DaoAppInfo {

    @Query("SELECT userConfig FROM user_config WHERE _id = 1")
    public abstract LiveData<String> getUserConfig();

    @Query("SELECT userConfig FROM user_config WHERE _id = 1")
    public abstract String getUserConfigPlain();

    public void setUserConfig(String userConfig) {
        insertUserConfig(new EntityUserConfig(userConfig));
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insertUserConfig(EntityUserConfig userConfig);

    @Query("SELECT * FROM app_info")
    public abstract List<EntityAppInfo> getAppInfoPlain();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insertAppInfo(EntityAppInfo appInfo);
}
