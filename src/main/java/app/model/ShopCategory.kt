/*
 * Holds one shop category read from JSON with lenient defaults.
 */
package app.model

import org.json.JSONObject

/**
 * @brief 商城分类。
 */
data class ShopCategory(
    val id: String,
    val name: String,
    val icon: String?,
    val sort: Int
) {
    companion object {
        /**
         * A missing or blank name falls back to the placeholder 未命名分类, a blank icon becomes null,
         * and sort defaults to 0.
         */
        fun fromJson(json: JSONObject): ShopCategory = ShopCategory(
            id = JsonFields.optStringLoose(json, "id").orEmpty(),
            name = JsonFields.optNonBlankString(json, "name") ?: "未命名分类",
            icon = JsonFields.optNonBlankString(json, "icon"),
            sort = JsonFields.getInt(json, "sort", 0)
        )
    }
}
