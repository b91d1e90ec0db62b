/*
 * Builds one family member list row from a JSON object, using org.json's optString for some fields
 * and JsonFields helpers for nullable text and explicit defaults; optString gives an empty string
 * when a key is absent.
 */
package app.model

import app.model.JsonFields.getBoolean
import app.model.JsonFields.getInt
import app.model.JsonFields.optNonBlankString
import app.model.JsonFields.optStringLoose
import org.json.JSONObject

/**
 * 家族成员列表的单条记录。
 *
 * - [memberId] 缺失时为空串；
 * - [nickname] / [avatarUrl] / [joinedAt] 可为空；
 * - [roleLabel] 是后端下发的展示词；
 * - [isMe] 标记是否为当前用户。
 */
data class FamilyMemberRow(
    val userId: String,
    val nickname: String?,
    val avatarUrl: String?,
    val role: String,
    val roleLabel: String,
    val contributedTotal: Int,
    val joinedAt: String?,
    val left: Boolean,
    val isMe: Boolean,
    val memberId: String,
) {
    val isLeft: Boolean get() = left

    companion object {
        /**
         * userId, role and roleLabel come from optString and so are never null, while
         * contributedTotal, left and isMe pass 0 and false as the default to the JsonFields
         * readers.
         */
        fun parse(json: JSONObject): FamilyMemberRow = FamilyMemberRow(
            memberId = optStringLoose(json, "member_id").orEmpty(),
            userId = json.optString("user_id"),
            nickname = optNonBlankString(json, "nickname"),
            avatarUrl = optNonBlankString(json, "avatar_url"),
            role = json.optString("role"),
            roleLabel = json.optString("role_label"),
            contributedTotal = getInt(json, "contributed_total", 0),
            joinedAt = optNonBlankString(json, "joined_at"),
            left = getBoolean(json, "left", false),
            isMe = getBoolean(json, "is_me", false),
        )
    }
}
