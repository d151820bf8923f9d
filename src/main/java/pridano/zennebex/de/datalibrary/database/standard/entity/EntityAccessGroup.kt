package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A purchase access group: the server's group [id] and its local row id.
 */
@Entity(tableName = "access_groups")
class EntityAccessGroup(var id: String) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
