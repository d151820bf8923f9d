package pridano.zennebex.de.datalibrary.data.old

import java.io.Serializable

/**
 * An access group of the former login (read from its serialized file).
 */
class AccessGroup(val id: String?) : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
