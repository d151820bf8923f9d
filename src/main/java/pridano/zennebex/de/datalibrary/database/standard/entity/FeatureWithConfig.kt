/*
 * A Room query result built from two tables rather than one.
 */
package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A feature together with its configuration rows.
 */
class FeatureWithConfig {

    @Embedded
    lateinit var entityFeature: EntityFeature

    /**
     * Room fills this by matching each config's featureLabel to the feature's label, and leaves it
     * empty when none match.
     */
    @Relation(parentColumn = "label", entityColumn = "featureLabel")
    var configList: List<EntityFeatureConfig> = emptyList()
}
