/*
 * Parses a subscription settings object. The scalar fields use the throwing org.json getters, and
 * the collections go through JsonFields helpers. Category ids are collected into a set, so
 * duplicates collapse. Active and paused categories are each mapped through
 * ReadingCategory.parseReadingCategory.
 */
package app.model

import org.json.JSONObject

/** A user's reading subscription settings with active and paused categories. */
data class ReadingSubscriptions(
    val userId: String,
    val enabled: Boolean,
    val title: String,
    val minSelected: Int,
    val hasSubscriptions: Boolean,
    val categoryIds: Set<String>,
    val revision: Int,
    val canEdit: Boolean,
    val categories: List<ReadingCategory>,
    val pausedCategories: List<ReadingCategory>,
) {
    companion object {
        fun fromJson(data: JSONObject): ReadingSubscriptions {
            // getString, getBoolean and getInt throw JSONException when a key is missing or has an
            // unconvertible type. A partial object therefore fails the whole parse instead of
            // falling back to defaults.
            return ReadingSubscriptions(
                userId = data.getString("user_id"),
                enabled = data.getBoolean("enabled"),
                title = data.getString("title"),
                minSelected = data.getInt("min_selected"),
                hasSubscriptions = data.getBoolean("has_subscriptions"),
                categoryIds = JsonFields.optStringList(data, "category_ids").toSet(),
                revision = data.getInt("revision"),
                canEdit = data.getBoolean("can_edit"),
                categories = JsonFields.optJSONObjectList(data, "categories").map(ReadingCategory::parseReadingCategory),
                pausedCategories = JsonFields.optJSONObjectList(data, "paused_categories").map(ReadingCategory::parseReadingCategory),
            )
        }
    }
}
