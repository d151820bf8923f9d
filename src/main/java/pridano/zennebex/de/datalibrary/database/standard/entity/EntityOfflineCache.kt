package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A file kept for offline use: its url, the region it belongs to, where it lies and when it was
 * stored (epoch milliseconds).
 */
@Entity(tableName = "offline_cache")
class EntityOfflineCache(
    @PrimaryKey var offlineUrl: String,
    var region: String?,
    var localPath: String?,
    var timestamp: Long
)
