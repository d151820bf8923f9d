package pridano.zennebex.de.datalibrary.parser

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectMetaRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.HeadObject
import pridano.zennebex.de.datalibrary.data.ResponseObject

/**
 * Turns a server answer into a ResponseObject. The JSON read here:
 *
 * {
 *   "head": { "checksum": "<text>" },
 *   "data": <node>
 * }
 * <node> = {
 *   "type": <int, default 0>,
 *   "meta": { "active": <bool, default true>, "url", "header_text", "marker", "os_target", "source_type",
 *             "access_groups": [<text>, ...], "template", "set", "ressort_filter_activated": <bool, default false>,
 *             "icon_left", "text_color", "min_temperature", "max_temperature", "publication_date", "offline_pdf",
 *             "type", "layout", "prio_source", "prio_type", "prio_desc", "ressort" },   (all texts, all optional)
 *   "content": { "text": "<text>", "url": "<text>" },
 *   "children": [ <node>, ... ]
 * }
 *
 * Every key is optional; a node without "meta" or "content" has none, and each child knows its parent.
 * A checksum answer may hold the head alone. A JSON array stands for the children of an empty root node.
 * Text that is neither a JSON object nor an array gives null.
 */
object JSONParser {

    fun transformJsonToDataObject(json: String): ResponseObject? {
        return try {
            when (val root = JSONTokener(json).nextValue()) {
                is JSONObject -> ResponseObject(
                    root.optJSONObject("head")?.let { HeadObject(it.text("checksum")) },
                    root.optJSONObject("data")?.let { parseNode(it, null) }
                )
                is JSONArray -> ResponseObject(null, DataObjectRefactored().apply { children = parseChildren(root, this) })
                else -> null
            }
        } catch (e: JSONException) {
            null
        }
    }

    private fun parseNode(json: JSONObject, parent: DataObjectRefactored?): DataObjectRefactored {
        val node = DataObjectRefactored()
        node.parent = parent
        node.type = json.optInt("type", 0)
        node.meta = json.optJSONObject("meta")?.let { parseMeta(it) }
        node.content = json.optJSONObject("content")?.let { DataObjectContentRefactored(it.text("text"), it.text("url")) }
        node.children = json.optJSONArray("children")?.let { parseChildren(it, node) } ?: ArrayList()
        return node
    }

    private fun parseChildren(array: JSONArray, parent: DataObjectRefactored): ArrayList<DataObjectRefactored> {
        val children = ArrayList<DataObjectRefactored>()
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let { children.add(parseNode(it, parent)) }
        }
        return children
    }

    private fun parseMeta(json: JSONObject): DataObjectMetaRefactored {
        val meta = DataObjectMetaRefactored()
        meta.isActive = json.optBoolean("active", true)
        meta.url = json.text("url")
        meta.header_text = json.text("header_text")
        meta.marker = json.text("marker")
        meta.os_target = json.text("os_target")
        meta.source_type = json.text("source_type")
        meta.access_Groups = json.optJSONArray("access_groups")?.let { groups ->
            ArrayList<String>().apply { for (i in 0 until groups.length()) add(groups.optString(i)) }
        }
        meta.template = json.text("template")
        meta.set = json.text("set")
        meta.ressortFilterActivated = json.optBoolean("ressort_filter_activated", false)
        meta.icon_left = json.text("icon_left")
        meta.text_color = json.text("text_color")
        meta.min_temperature = json.text("min_temperature")
        meta.max_temperature = json.text("max_temperature")
        meta.publication_date = json.text("publication_date")
        meta.offline_pdf = json.text("offline_pdf")
        meta.type = json.text("type")
        meta.layout = json.text("layout")
        meta.prio_source = json.text("prio_source")
        meta.prio_type = json.text("prio_type")
        meta.prio_desc = json.text("prio_desc")
        meta.ressort = json.text("ressort")
        return meta
    }

    // a missing key or JSON null gives null, any other value its text
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key)
}
