package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A switchable feature by label, with the lowest app version it needs and its A/B test threshold.
 */
@Entity(tableName = "feature")
class EntityFeature(
    @PrimaryKey var label: String,
    var enabled: Boolean,
    var minAppVersionAndroid: String?,
    var abtestingnumber: String?
)
