/*
 * Holds one leaderboard row parsed from JSON; only key and value are required.
 */
package app.model

data class LeaderboardEntry(
    val key: String,
    val nickname: String,
    val avatarUrl: String?,
    val value: Long,
    val rank: Int?,
    val isSelf: Boolean
) {
    val name: String get() = nickname
    val score: Long get() = value
    val isMe: Boolean get() = isSelf
    val avatar: String? get() = avatarUrl

    companion object {
        /**
         * getString and getLong throw when key or value is missing; isNull is true for a missing
         * rank and for JSON null, and a missing is_self reads as false.
         */
        fun fromJson(json: org.json.JSONObject): LeaderboardEntry = LeaderboardEntry(
            key = json.getString("key"),
            nickname = json.optString("nickname"),
            avatarUrl = JsonFields.optNonBlankString(json, "avatar_url"),
            value = json.getLong("value"),
            rank = if (json.isNull("rank")) null else json.getInt("rank"),
            isSelf = json.optBoolean("is_self")
        )
    }
}
