/*
 * Reads one leaderboard page from JSON: the snapshot and its timing fields, the podium entries,
 * this page's items, the caller's own entry and a cursor for the next page. The scalar fields and
 * mine are required, so a missing key makes the getters throw JSONException, while podium and
 * items are read as lists through JsonFields.
 */
package app.model

import org.json.JSONObject

/** @brief 排行榜分页响应。 */
data class LeaderboardPage(
    val snapshot: Long,
    val startsAt: String,
    val endsAt: String,
    val updatedAt: String,
    val refreshSeconds: Long,
    val rankLimit: Int,
    val podium: List<LeaderboardEntry>,
    val items: List<LeaderboardEntry>,
    val mine: LeaderboardEntry,
    val nextCursor: Int?,
    val eligibilityVersion: String
) {
    val version: String get() = eligibilityVersion
    /** The rows below the podium. */
    val rest: List<LeaderboardEntry> get() = podium.map { it.key }.toSet().let { top -> items.filterNot { it.key in top } }
    val hasMore: Boolean get() = nextCursor != null
    fun updatedText(): String = app.util.DateFormatter.format(updatedAt)

    /**
     * isNull is true both for a missing key and for JSON null, so either case gives a null
     * nextCursor.
     */
    companion object {
        /**
         * @brief 解析排行榜页对象。
         */
        fun fromJson(json: JSONObject): LeaderboardPage = LeaderboardPage(
            snapshot = json.getLong("snapshot"),
            startsAt = json.getString("starts_at"),
            endsAt = json.getString("ends_at"),
            updatedAt = json.getString("updated_at"),
            refreshSeconds = json.getLong("refresh_seconds"),
            rankLimit = json.getInt("rank_limit"),
            podium = JsonFields.optJSONObjectList(json, "podium").map { LeaderboardEntry.fromJson(it) },
            items = JsonFields.optJSONObjectList(json, "items").map { LeaderboardEntry.fromJson(it) },
            mine = LeaderboardEntry.fromJson(json.getJSONObject("mine")),
            nextCursor = if (json.isNull("next_cursor")) null else json.getInt("next_cursor"),
            eligibilityVersion = json.getString("eligibility_version")
        )
    }
}
