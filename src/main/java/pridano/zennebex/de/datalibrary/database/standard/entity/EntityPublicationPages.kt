package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One downloaded page of a publication: its local PDF file, the thumbnail url and its index.
 */
@Entity(tableName = "publication_pages")
class EntityPublicationPages {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
    var png: String = ""
    var pdf: String = ""
    @ColumnInfo(name = "page_index")
    var index: Int = 0
}
