/*
 * Models one reading category and builds it from a JSON object.
 */
package app.model

import org.json.JSONObject

/** 阅读分类。 */
data class ReadingCategory(val id: String, val code: String, val name: String, val entryCount: Int) {
    companion object Parser {
        /**
         * The json argument must be non-null here. Absent string fields become empty strings and
         * entry_count defaults to 0, so parsing never yields nulls.
         */
        fun parseReadingCategory(json: JSONObject) = with(JsonFields) {
            ReadingCategory(
                id = optStringLoose(json, "id").orEmpty(),
                code = optStringLoose(json, "code").orEmpty(),
                name = optStringLoose(json, "name").orEmpty(),
                entryCount = getInt(json, "entry_count", 0)
            )
        }
    }
}
