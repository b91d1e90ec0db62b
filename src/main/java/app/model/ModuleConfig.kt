/*
 * Exposes a module's layout settings, read again from its JSON on every access.
 */
package app.model

import org.json.JSONObject

class ModuleConfig(json: JSONObject) : JsonReader(json) {
    val key: String get() = readString("key")
    val title: String get() = readString("title")
    val showTitle: Boolean get() = readBoolean("show_title")
    val isShowTitle: Boolean get() = showTitle
    val showMore: Boolean get() = showTitle && readBoolean("show_more")

    /**
     * Grid mode gives 2 columns, except that "menus" uses its own columns value; any other mode
     * gives 1.
     */
    val columnCount: Int
        get() =
            if (readString("mode") == "grid")
                if (key == "menus") readInt("columns") else 2
            else 1
}
