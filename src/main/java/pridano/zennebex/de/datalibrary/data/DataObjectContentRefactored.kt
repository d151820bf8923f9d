package pridano.zennebex.de.datalibrary.data

import java.io.Serializable

/**
 * The content of a node: its text and the url it points to (a link, image or file).
 */
class DataObjectContentRefactored(
    var text: String? = null,
    var url: String? = null
) : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
