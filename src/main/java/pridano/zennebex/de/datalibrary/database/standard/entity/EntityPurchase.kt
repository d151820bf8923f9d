/*
 * A Room table, purchases, whose rows hold only an id.
 */
package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "purchases")
class EntityPurchase(@PrimaryKey var _id: Int)
