/*
 * Holds a node's meta values as mutable properties that are set one at a time. Every property is a
 * nullable string or list except the two booleans, which start with defaults.
 */
package pridano.zennebex.de.datalibrary.data

import java.io.Serializable

/**
 * The meta data of a node. Every value is optional; a node counts as active unless it says
 * otherwise.
 */
class DataObjectMetaRefactored : Serializable {

    var isActive: Boolean = true
    var url: String? = null
    var header_text: String? = null
    var marker: String? = null
    var os_target: String? = null
    var source_type: String? = null
    var access_Groups: ArrayList<String>? = null
    var template: String? = null
    var set: String? = null
    /**
     * False by default, so the filter is only on for a node whose meta turns it on.
     */
    var ressortFilterActivated: Boolean = false
    var icon_left: String? = null
    var text_color: String? = null
    var min_temperature: String? = null
    var max_temperature: String? = null
    var publication_date: String? = null
    var offline_pdf: String? = null
    var type: String? = null
    var layout: String? = null
    var prio_source: String? = null
    var prio_type: String? = null
    var prio_desc: String? = null
    var ressort: String? = null

    /**
     * A fixed serialVersionUID lets serialized nodes be read back as long as the class stays
     * compatible and the value stays 1L.
     */
    companion object {
        private const val serialVersionUID = 1L
    }
}
