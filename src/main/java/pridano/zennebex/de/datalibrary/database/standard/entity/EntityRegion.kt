package pridano.zennebex.de.datalibrary.database.standard.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A region (newspaper title) with its urls. [permissions] is the JSON array text of the
 * permission keys that allow it. Two regions are equal when all their values are; the row id
 * does not count.
 */
@Entity(tableName = "regions")
data class EntityRegion(
    val idString: String?,
    val currSchemeAndHost: String,
    val label: String?,
    val subLabel: String?,
    val url: String,
    val aboOrderUrl: String,
    val baseUrl: String,
    val kioskUrl: String,
    val searchUrl: String,
    val authLoginUrl: String,
    val authPermissionUrl: String,
    val authRegisterUrl: String,
    val authProductBuyUrl: String,
    val epaperNewsUrl: String,
    val image: String,
    val permissions: String
) {
    @PrimaryKey(autoGenerate = true)
    var _id: Int = 0
}
