/*
 * Looks up, stores and clears rows of the feature table, where each feature is found by its label.
 */
package pridano.zennebex.de.datalibrary.database.standard.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature

@Dao
interface DaoFeature {

    /**
     * Returns null when no label matches. If several rows share the label, LIMIT 1 returns one of
     * them.
     */
    @Query("SELECT * FROM feature WHERE label = :label LIMIT 1")
    fun getFeatureWithLabel(label: String): EntityFeature?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFeatures(features: List<EntityFeature>)

    /**
     * Empties the whole table; the feature_config rows have their own delete.
     */
    @Query("DELETE FROM feature")
    fun deleteAllFeatures()
}
