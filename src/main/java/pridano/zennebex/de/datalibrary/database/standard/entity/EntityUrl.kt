package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A named url (columns key, value). A key is stored once; storing it again replaces the value.
 */
@Entity(tableName = "urls", indices = [Index(value = ["key"], unique = true)])
class EntityUrl(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int? = null,
    var key: String,
    var value: String
)
