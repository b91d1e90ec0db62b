/*
 * Exposes list section settings as getters over a JSON object. Nothing is cached, so each property
 * read goes back to the JSON, and any mode other than grid gives one column.
 */
package app.model

import org.json.JSONObject

/** List section config read from JSON. */
class ListConfig(json: JSONObject) : JsonReader(json) {
    val title: String get() = readString("title")
    val subtitle: String get() = readString("subtitle")
    val pageSize: Int get() = readInt("page_size")
    val sort: String get() = readString("sort")

    /** 2 columns for "grid" mode, otherwise 1. */
    val gridColumns: Int
        get() = when (readString("mode")) {
            "grid" -> 2
            else -> 1
        }
}
