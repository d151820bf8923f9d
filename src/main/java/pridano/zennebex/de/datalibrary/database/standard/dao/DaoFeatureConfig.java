/*
 * Reads features together with their config rows and replaces or clears those config rows.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeatureConfig;
import pridano.zennebex.de.datalibrary.database.standard.entity.FeatureWithConfig;

/**
 * Features with their configuration rows. Java, because the Kotlin caller uses the property form
 * .featureWithConfig.
 */
@Dao
public interface DaoFeatureConfig {

    @Transaction
    @Query("SELECT * FROM feature")
    List<FeatureWithConfig> getFeatureWithConfig();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFeatureConfigs(List<EntityFeatureConfig> configs);

    /**
     * Clears only feature_config and leaves the feature rows in place.
     */
    @Query("DELETE FROM feature_config")
    void deleteAllFeatureConfigs();
}
