package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The user's configuration as one JSON object text. One row, with _id 1.
 */
@Entity(tableName = "user_config")
class EntityUserConfig(var userConfig: String?) {
    @PrimaryKey
    var _id: Int = 1
}
