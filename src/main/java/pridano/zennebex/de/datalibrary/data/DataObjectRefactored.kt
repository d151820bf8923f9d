package pridano.zennebex.de.datalibrary.data

import java.io.Serializable

/**
 * One node of the content tree built by JSONParser: its type, meta data, content and children.
 */
class DataObjectRefactored : Serializable {

    var type: Int = 0

    var meta: DataObjectMetaRefactored? = null

    var content: DataObjectContentRefactored? = null

    var children: ArrayList<DataObjectRefactored>? = ArrayList()

    // Not saved with the node, so a node put into a Bundle does not carry the whole tree along.
    @Transient
    var parent: DataObjectRefactored? = null

    companion object {
        private const val serialVersionUID = 1L
    }
}
