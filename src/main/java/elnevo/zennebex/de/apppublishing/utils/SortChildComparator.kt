package elnevo.zennebex.de.apppublishing.utils

import pridano.zennebex.de.datalibrary.data.DataObjectMetaRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored

/**
 * Orders the children of a list as its meta data asks:
 * - prioSource names the children's meta value to sort by (e.g. "publication_date"),
 * - prioType says how to compare it: "int", "integer", "number" or "double" as numbers, anything
 *   else (e.g. "string", "date" in ISO form) as text,
 * - prioDesc "true", "1" or "desc" sorts descending, anything else ascending.
 * Children without that value come last, whatever the direction; they rank equal among
 * themselves, as do children with equal values.
 */
class SortChildComparator(prioSource: String, prioType: String, prioDesc: String) : Comparator<DataObjectRefactored> {

    private val numeric = prioType.lowercase() in setOf("int", "integer", "number", "double")
    private val descending = prioDesc.lowercase() in setOf("true", "1", "desc")
    private val metaField = try {
        DataObjectMetaRefactored::class.java.getDeclaredField(prioSource).apply { isAccessible = true }
    } catch (e: NoSuchFieldException) {
        null
    }

    override fun compare(first: DataObjectRefactored, second: DataObjectRefactored): Int {
        val firstValue = sortValue(first)
        val secondValue = sortValue(second)
        if (firstValue == null || secondValue == null) {
            // nulls last in both directions
            return when {
                firstValue == null && secondValue == null -> 0
                firstValue == null -> 1
                else -> -1
            }
        }
        val result = if (numeric) {
            (firstValue as Double).compareTo(secondValue as Double)
        } else {
            (firstValue as String).compareTo(secondValue as String)
        }
        return if (descending) -result else result
    }

    private fun sortValue(child: DataObjectRefactored): Any? {
        val meta = child.meta ?: return null
        val text = metaField?.get(meta)?.toString() ?: return null
        if (text == "") {
            return null
        }
        return if (numeric) text.toDoubleOrNull() else text
    }
}
