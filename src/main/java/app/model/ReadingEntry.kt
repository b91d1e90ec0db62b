/*
 * Turns one reading item's JSON object into an immutable ReadingEntry by reading every key through
 * JsonFields helpers with explicit fallbacks, so a sparse object still yields an entry. The
 * displaySummary getter then picks the summary when it has visible text, otherwise the excerpt.
 */
package app.model

import org.json.JSONObject

data class ReadingEntry(
    val id: String,
    val categoryId: String?,
    val categoryName: String?,
    val title: String,
    val summary: String?,
    val coverUrl: String?,
    val excerpt: String?,
    val viewCount: Int,
    val likeCount: Int,
    val updatedAt: String?,
    val publishedAt: String?,
    val isRead: Boolean,
) {
    /** Non-blank summary, otherwise the excerpt. */
    val displaySummary: String?
        get() = summary?.takeIf { it.isNotBlank() } ?: excerpt

    companion object {
        fun fromJson(json: JSONObject): ReadingEntry {
            // A null from the helper becomes an empty string, so id and title are never null, even
            // when the keys are absent.
            val id = JsonFields.optStringLoose(json, "id") ?: ""
            val title = JsonFields.optStringLoose(json, "title") ?: ""
            // Both counts default to 0 and isRead defaults to false. The other text fields stay
            // null whenever their helper returns null.
            return ReadingEntry(
                id = id,
                categoryId = JsonFields.optNonBlankString(json, "category_id"),
                categoryName = JsonFields.optNonBlankString(json, "category_name"),
                title = title,
                summary = JsonFields.optNonBlankString(json, "summary"),
                coverUrl = JsonFields.optNonBlankString(json, "cover_url"),
                excerpt = JsonFields.optNonBlankString(json, "excerpt"),
                viewCount = JsonFields.getInt(json, "view_count", 0),
                likeCount = JsonFields.getInt(json, "like_count", 0),
                updatedAt = JsonFields.optNonBlankString(json, "updated_at"),
                publishedAt = JsonFields.optNonBlankString(json, "published_at"),
                isRead = JsonFields.getBoolean(json, "is_read", false),
            )
        }
    }
}
