/*
 * Holds one page of a list response with its paging counters, filter options and summary metadata.
 * The companion fromJson builds it from a JSON object by mapping each entry under "items" through
 * the caller's map function. The computed properties then answer paging and filter questions from
 * the stored fields.
 */
package app.model

import org.json.JSONObject

/** Generic paginated response. */
data class Page<T>(
    val items: List<T>,
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val filters: List<CouponCategory> = emptyList(),
    val snapshotAt: String? = null,
    val scope: String? = null,
    val hasSubscriptions: Boolean = false,
    val subscriptionRevision: Int = 0,
    val dailyCounts: Map<String, Int> = emptyMap(),
) {
    val filterKeys: Set<String>
        get() = filters.map { it.key }.toSet()
    /**
     * True only while the current page number is below totalPages, so on page 3 of 3 it is false.
     */
    val hasMorePages: Boolean
        get() = page < totalPages
    val hasMore: Boolean get() = hasMorePages
    val registeredFilters: List<CouponCategory> get() = filters

    /**
     * A null key always matches, so having no filter selected accepts any page; otherwise the key
     * must appear among the filter keys.
     */
    fun matchesFilter(key: String?): Boolean = key == null || filterKeys.contains(key)

    companion object {
        fun <T> fromJson(json: JSONObject?, map: (JSONObject) -> T): Page<T> {
            val items = JsonFields.optJSONObjectList(json, "items").map(map)
            // This is read before the Page call because totalPages falls back to it. For example,
            // page 2 with no total_pages gives totalPages 2, so hasMorePages is false.
            val page = JsonFields.getInt(json, "page", 1)
            return Page(
                items = items,
                // Counts default to the number of items on this page; total pages to the current page.
                total = JsonFields.getInt(json, "total", items.size),
                page = page,
                pageSize = JsonFields.getInt(json, "page_size", items.size),
                totalPages = JsonFields.getInt(json, "total_pages", page),
                filters = JsonFields.optJSONObjectList(json, "filters").map { f ->
                    CouponCategory(f.getString("key"), f.optString("label", f.getString("key")))
                },
                snapshotAt = JsonFields.optNonBlankString(json, "snapshot_at"),
                scope = JsonFields.optNonBlankString(json, "scope"),
                hasSubscriptions = JsonFields.getBoolean(json, "has_subscriptions", false),
                subscriptionRevision = JsonFields.getInt(json, "subscription_revision", 0),
                dailyCounts = JsonFields.optJSONObject(json, "daily_counts")?.let { obj ->
                    obj.keys().asSequence().mapNotNull { key -> parseDailyCount(obj, key) }.toMap()
                }.orEmpty(),
            )
        }

        fun <T> parse(json: JSONObject?, map: (JSONObject) -> T): Page<T> = fromJson(json, map)

        /** Negative or missing counts are skipped. */
        private fun parseDailyCount(json: JSONObject, key: String): Pair<String, Int>? {
            val value = JsonFields.optInteger(json, key) ?: return null
            // Zero counts are kept and only negative ones are dropped; for example, -1 returns
            // null and is left out of dailyCounts.
            return if (value.toInt() >= 0) key to value.toInt() else null
        }
    }
}
