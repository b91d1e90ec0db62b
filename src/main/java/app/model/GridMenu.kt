package app.model

import org.json.JSONObject

/** 网格菜单布局配置。 */
class GridMenu(json: JSONObject) : JsonFields(json) {
    val key: String? get() = string("key")
    val title: String? get() = string("title")

    val showTitle: Boolean get() = bool("show_title")
    /**
     * More is shown only together with the title.
     */
    val showMore: Boolean get() = showTitle && bool("show_more")

    val columnCount: Int
        get() = if (string("mode") == "grid") {
            // Only the "menus" grid reads columns; other grids use 2, non-grid modes 1.
            if (key == "menus") int("columns") else 2
        } else 1
}
