package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The logged-in or anonymous user. There is one row, with _id 1.
 */
@Entity(tableName = "user")
class EntityUser(
    var username: String,
    var hash_id: String,
    var firstname: String,
    var lastname: String,
    var selected_region: Int?,
    var token: String?
) {
    @PrimaryKey
    var _id: Int = 1
}
