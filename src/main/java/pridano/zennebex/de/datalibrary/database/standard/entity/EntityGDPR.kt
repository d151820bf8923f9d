package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A version of the data protection notice, by its date (yyyy-MM-dd).
 */
@Entity(tableName = "gdpr")
class EntityGDPR(var date: String) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
