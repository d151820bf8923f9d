package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The app configuration as downloaded (JSON text) with its checksum. One row, with _id 1.
 */
@Entity(tableName = "general_config")
data class EntityGeneralConfig(
    val checksum: String,
    val json: String
) {
    @PrimaryKey
    var _id: Int = 1
}
