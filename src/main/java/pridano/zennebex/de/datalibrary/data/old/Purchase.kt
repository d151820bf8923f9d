package pridano.zennebex.de.datalibrary.data.old

import java.io.Serializable

/**
 * An in-app purchase of the former login.
 */
class Purchase : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
