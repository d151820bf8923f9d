/*
 * Room row of the ad_config table, keyed only by a caller-supplied _id.
 */
package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ad_config")
class EntityAdConfig(@PrimaryKey var _id: Int)
