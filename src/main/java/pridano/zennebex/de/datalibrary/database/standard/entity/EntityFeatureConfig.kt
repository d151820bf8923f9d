package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A configuration value of the feature labelled [featureLabel].
 */
@Entity(tableName = "feature_config")
class EntityFeatureConfig(
    var featureLabel: String,
    var key: String,
    var value: String
) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
