package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * The app's stored version, user agent and the last run of the automatic download. One row.
 */
@Entity(tableName = "app_info")
class EntityAppInfo(
    var appVersion: String,
    var userAgent: String,
    var autoDownloadLastlyRan: Date
) {
    @PrimaryKey
    var _id: Int = 1
}
