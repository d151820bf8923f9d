package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Stored content. A row with an empty [type] holds the JSON answer of the request to [url]; a row
 * with a type (e.g. "regular") describes an issue downloaded from [url]. Each url has at most one
 * row of each type, so storing it again replaces it.
 */
@Entity(tableName = "content", indices = [Index(value = ["url", "type"], unique = true)])
class EntityContent(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int? = null,
    baseUrl: String = "",
    contentJson: String = "",
    var apps: String? = null
) {
    var url: String = baseUrl
    var json: String = contentJson
    var section: String = ""
    var name: String = ""
    var text: String = ""
    var thumb_image: String = ""
    var pdf_pages: Int = 0
    var date: Date? = null
    var region_id: String = ""
    var type: String = ""

    @Ignore
    constructor(requestUrl: String, jsonData: String) : this(null, requestUrl, jsonData, null)
}
