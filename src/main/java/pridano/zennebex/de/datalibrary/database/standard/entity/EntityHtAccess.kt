package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The ht-access credentials for one base url (scheme and host).
 */
@Entity(tableName = "ht_access")
class EntityHtAccess(
    @PrimaryKey var baseUrl: String,
    var username: String,
    var password: String
)
