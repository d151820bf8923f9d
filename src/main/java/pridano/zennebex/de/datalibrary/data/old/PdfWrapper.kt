package pridano.zennebex.de.datalibrary.data.old

import java.io.Serializable

/**
 * A PDF as serialized by the former app version.
 */
class PdfWrapper : Serializable {

    companion object {
        private const val serialVersionUID = 1L
    }
}
