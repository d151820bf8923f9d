package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A media file (icon or badge) by name; a name is stored once. [url] is where it is fetched from
 * (absolute, or relative to the "base" url); [path] is the local file once it is downloaded.
 */
@Entity(tableName = "media", indices = [Index(value = ["name"], unique = true)])
class EntityMedia(
    var name: String,
    var type: String,
    var url: String?,
    var path: String? = null
) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
