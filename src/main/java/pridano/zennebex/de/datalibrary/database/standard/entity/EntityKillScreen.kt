/*
 * A Room table, kill_screen, whose rows hold only an id.
 */
package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "kill_screen")
class EntityKillScreen(@PrimaryKey var _id: Int)
