/*
 * One node of a UI tree, holding settings, styles, children and its path.
 */
package app.model

import org.json.JSONObject

/**
 * UI 节点树中的一个节点。
 */
data class UiNode(
    val id: String,
    val type: String,
    val settings: JsonReader,
    val styles: JSONObject,
    val children: List<UiNode>,
    val path: String,
) {
    val simpleType: String get() = type.substringAfterLast('.', "")
}
