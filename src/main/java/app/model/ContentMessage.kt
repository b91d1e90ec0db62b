/*
 * Represents one message in the content module and parses it leniently from JSON, so a sparse
 * payload still produces an object.
 */
package app.model

import org.json.JSONObject

/**
 * Content-module message.
 *
 * [categoryCode] is the category key and [categoryName] its display name. A missing [id] or [title]
 * is read as an empty string.
 */
data class ContentMessage(
    val id: String,
    val categoryCode: String?,
    val categoryName: String?,
    val title: String,
    val summary: String?,
    val pinned: Boolean,
    val publishedAt: String?,
) {
    companion object {
        /**
         * id and title are read loosely with an empty-string fallback, so they are never null; the
         * optional text fields stay nullable and pinned defaults to false.
         */
        fun fromJson(json: JSONObject): ContentMessage = ContentMessage(
            id = JsonFields.optStringLoose(json, "id") ?: "",
            categoryCode = JsonFields.optNonBlankString(json, "category_code"),
            categoryName = JsonFields.optNonBlankString(json, "category_name"),
            title = JsonFields.optStringLoose(json, "title") ?: "",
            summary = JsonFields.optNonBlankString(json, "summary"),
            pinned = JsonFields.getBoolean(json, "pinned", false),
            publishedAt = JsonFields.optNonBlankString(json, "published_at"),
        )
    }
}
