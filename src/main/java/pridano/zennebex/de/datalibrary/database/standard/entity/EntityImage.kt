package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A downloaded image: its url and local file. Written and read through the app's content
 * provider.
 */
@Entity(tableName = "images", indices = [Index(value = ["image_url"], unique = true)])
class EntityImage(
    var image_url: String,
    var image_local_path: String?
) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
