package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A ressort offered for push messages: its id (key) and label (value).
 */
@Entity(tableName = "push_ressort")
class EntityRessort(
    var key: String,
    var value: String
) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
