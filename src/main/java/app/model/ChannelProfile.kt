/*
 * Builds a ChannelProfile from a possibly null JSON object in one pass. The nested rates object is
 * handed to ChannelRates.parse, so the profile and its rates are read in the same null-tolerant
 * way. The amounts use safe calls on obj. Every other field is read through JsonFields helpers
 * that take the nullable object and, for the counts, a default.
 */
package app.model

import org.json.JSONObject

/**
 * 渠道档案。
 *
 * @property role 角色
 * @property name 渠道名
 * @property memberCount 渠道成员数
 * @property rates 当前费率
 * @property pending 待结算金额
 * @property paid 已结算金额
 * @property userId 用户 ID
 * @property userNo 用户编号
 * @property nickname 用户昵称
 * @property avatarUrl 头像 URL
 * @property leaderId 上级 ID
 * @property descendantCount 下级数量
 * @property leaderCount 上级数量
 */
data class ChannelProfile(
    val role: String,
    val name: String,
    val memberCount: Int,
    val rates: ChannelRates,
    val pending: Long,
    val paid: Long,
    val userId: String,
    val userNo: String,
    val nickname: String,
    val avatarUrl: String?,
    val leaderId: String?,
    val descendantCount: Int,
    val leaderCount: Int,
) {
    // The names the channel page reads.
    val id: String get() = userId
    val teamName: String get() = name
    val points: ChannelRates get() = rates
    val directCount: Int get() = memberCount
    val paidAmount: Long get() = paid
    /**
     * pending and paid are read as Long while the counts are Int, and a missing amount key gives 0
     * through optLong. Unlike the other strings, avatarUrl and leaderId stay nullable instead of
     * falling back to an empty string, so callers can test them for absence.
     */
    companion object {
        /** 解析渠道档案；缺失的数字字段默认 0。 */
        fun parse(obj: JSONObject?): ChannelProfile = ChannelProfile(
            role = JsonFields.optStringLoose(obj, "role").orEmpty(),
            name = JsonFields.optStringLoose(obj, "name").orEmpty(),
            memberCount = JsonFields.getInt(obj, "member_count", 0),
            rates = ChannelRates.parse(JsonFields.optJSONObject(obj, "rates")),
            pending = obj?.optLong("pending_amount") ?: 0L,
            paid = obj?.optLong("paid_amount") ?: 0L,
            userId = JsonFields.optStringLoose(obj, "user_id").orEmpty(),
            userNo = JsonFields.optStringLoose(obj, "user_no").orEmpty(),
            nickname = JsonFields.optStringLoose(obj, "nickname").orEmpty(),
            avatarUrl = JsonFields.optNonBlankString(obj, "avatar_url"),
            leaderId = JsonFields.optNonBlankString(obj, "leader_id"),
            descendantCount = JsonFields.getInt(obj, "descendant_count", 0),
            leaderCount = JsonFields.getInt(obj, "leader_count", 0),
        )
    }
}
