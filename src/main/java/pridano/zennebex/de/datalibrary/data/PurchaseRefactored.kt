package pridano.zennebex.de.datalibrary.data

import java.io.Serializable

/**
 * An in-app product. Purchases sort by name, then by id.
 */
class PurchaseRefactored(val id: String, val name: String) : Comparable<PurchaseRefactored>, Serializable {

    override fun compareTo(other: PurchaseRefactored): Int =
        compareValuesBy(this, other, { it.name }, { it.id })

    companion object {
        private const val serialVersionUID = 1L
    }
}
