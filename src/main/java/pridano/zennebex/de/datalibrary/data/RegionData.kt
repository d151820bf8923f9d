package pridano.zennebex.de.datalibrary.data

import java.io.Serializable

/**
 * The urls and permissions of one region (newspaper title).
 */
data class RegionData(
    val idString: String?,
    val label: String,
    val image: String,
    val subLabel: String,
    val permissions: ArrayList<String>,
    val url: String,
    val hosts: HashMap<String?, String?>,
    val currSchemeAndHost: String,
    val kioskUrl: String,
    val searchUrl: String,
    val baseUrl: String,
    val authLoginUrl: String,
    val authPermissionUrl: String,
    val authRegisterUrl: String,
    val authProductBuyUrl: String,
    val aboOrderUrl: String
) : Serializable {

    /**
     * The key the region is known by, its id string.
     */
    val regionKey: String
        get() = idString ?: ""

    companion object {
        private const val serialVersionUID = 1L
    }
}
