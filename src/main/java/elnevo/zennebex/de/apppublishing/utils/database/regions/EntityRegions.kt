package elnevo.zennebex.de.apppublishing.utils.database.regions

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A region as the former app version stored it.
 */
@Entity(tableName = "regions")
class EntityRegions(@PrimaryKey var _id: Int)
