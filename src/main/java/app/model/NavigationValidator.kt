/*
 * Builds and checks the node trees of brand style pages. A page's sections array, like a node's
 * children array, holds nodes: objects {id, type, settings, styles?, children?}, or the name of
 * such an object in the catalog's library. A node's path is its id, behind its parent's path and
 * a dot when it is a child. validate checks that every node of every page has a type the bundled
 * catalog defines, settings that match that type's fields (and its list fields, arrays of texts),
 * and a path no other node of the page has.
 */
package app.model

import org.json.JSONArray
import org.json.JSONObject

object NavigationValidator {

    fun sectionsOf(sections: JSONArray, library: JSONObject): List<UiNode> =
        nodesOf(sections, library, "")

    private fun nodesOf(array: JSONArray, library: JSONObject, parentPath: String): List<UiNode> =
        List(array.length()) { index ->
            val entry = array.get(index)
            val json = if (entry is String) library.getJSONObject(entry) else array.getJSONObject(index)
            val id = json.getString("id")
            val path = if (parentPath.isEmpty()) id else "$parentPath.$id"
            UiNode(
                id = id,
                type = json.getString("type"),
                settings = JsonReader(json.getJSONObject("settings")),
                styles = json.optJSONObject("styles") ?: JSONObject(),
                children = json.optJSONArray("children")?.let { nodesOf(it, library, path) }.orEmpty(),
                path = path,
            )
        }

    /** Every node of the trees, each parent before its children. */
    fun flattenNodes(nodes: List<UiNode>): Sequence<UiNode> =
        nodes.asSequence().flatMap { sequenceOf(it) + flattenNodes(it.children) }

    fun validate(json: JSONObject, catalog: JSONObject) {
        val pages = json.getJSONObject("pages")
        val nodeSpecs = catalog.getJSONObject("nodes")
        for (pageKey in pages.keys()) {
            val sections = pages.getJSONObject(pageKey).getJSONArray("sections")
            val nodes = flattenNodes(sectionsOf(sections, json.getJSONObject("library"))).toList()
            require(nodes.map { it.path }.toSet().size == nodes.size)
            for (node in nodes) {
                val spec = nodeSpecs.getJSONObject(node.type)
                // A type's list fields (menu items) hold arrays of texts, beside its typed fields.
                val lists = spec.optJSONArray("list_fields")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
                for (key in lists) {
                    val values = node.settings.json.getJSONArray(key)
                    require((0 until values.length()).all { values.get(it) is String })
                }
                BrandStyle.validateValues(node.settings.json, spec.getJSONArray("fields"), lists.toSet())
            }
        }
    }
}
