package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity

/**
 * A permission key and where it came from (e.g. "login"). Equal key and source mean the same
 * permission.
 */
@Entity(tableName = "permissions", primaryKeys = ["permission_key", "permission_source"])
class EntityPermission(
    val permission_key: String,
    val permission_source: String,
    val permission_value: String?
) {
    override fun equals(other: Any?): Boolean =
        other is EntityPermission && other.permission_key == permission_key && other.permission_source == permission_source

    override fun hashCode(): Int = 31 * permission_key.hashCode() + permission_source.hashCode()
}
