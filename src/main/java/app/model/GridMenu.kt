/*
 * Reads grid menu settings from a JSON object on every property access.
 */
package app.model

import org.json.JSONObject

/** 网格菜单布局配置。 */
class GridMenu(json: JSONObject) : JsonReader(json) {
    val key: String? get() = readString("key")
    val title: String? get() = readString("title")

    val showTitle: Boolean get() = readBoolean("show_title")
    /**
     * False whenever show_title is false, regardless of show_more.
     */
    val showMore: Boolean get() = showTitle && readBoolean("show_more")

    /**
     * Non-grid modes give 1 column; grid mode uses "columns" only when key is "menus", otherwise
     * 2.
     */
    val columnCount: Int
        get() = if (readString("mode") == "grid") {
            if (key == "menus") readInt("columns") else 2
        } else 1
}
