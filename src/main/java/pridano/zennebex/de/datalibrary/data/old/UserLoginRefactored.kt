package pridano.zennebex.de.datalibrary.data.old

import java.io.Serializable

/**
 * The login of the former app version (read from its serialized file): credentials, access
 * groups and in-app purchases.
 */
class UserLoginRefactored(
    val username: String,
    val password: String,
    val allAccessGroups: ArrayList<AccessGroup> = ArrayList(),
    private val inAppPurchases: ArrayList<Purchase> = ArrayList()
) : Serializable {

    fun clearInAppPurchases() {
        inAppPurchases.clear()
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
