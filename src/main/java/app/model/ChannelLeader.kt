/*
 * Turns a channel leader JSON record into an immutable value and tolerates missing fields: ids,
 * names and user_no become empty strings and counts become 0. Rates are delegated to
 * ChannelRates.parse with whatever optJSONObject returns. avatarUrl is the only nullable field,
 * read through optNonBlankString.
 */
package app.model

import org.json.JSONObject

/** 频道负责人信息。 */
data class ChannelLeader(
    val id: String,
    val userId: String,
    val name: String,
    val memberCount: Int,
    val rates: ChannelRates,
    val userNo: String,
    val avatarUrl: String?,
    val directMemberCount: Int
) {
    // The names the channel page reads.
    val code: String get() = userNo
    val points: ChannelRates get() = rates
    companion object {
        fun fromJson(json: JSONObject): ChannelLeader = ChannelLeader(
            id = JsonFields.optStringLoose(json, "id").orEmpty(),
            userId = JsonFields.optStringLoose(json, "user_id").orEmpty(),
            name = JsonFields.optStringLoose(json, "name").orEmpty(),
            memberCount = JsonFields.getInt(json, "member_count", 0),
            rates = ChannelRates.parse(JsonFields.optJSONObject(json, "rates")),
            userNo = JsonFields.optStringLoose(json, "user_no").orEmpty(),
            avatarUrl = JsonFields.optNonBlankString(json, "avatar_url"),
            directMemberCount = JsonFields.getInt(json, "direct_member_count", 0)
        )
    }
}
