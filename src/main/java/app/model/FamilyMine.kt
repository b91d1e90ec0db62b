/*
 * Reads the current user's family standing from a JSON object. role and roleLabel come from
 * optString, so an absent key gives an empty string; contributedTotal gets 0 as its default, and
 * joinedAt may be null.
 */
package app.model

import app.model.JsonFields.getInt
import app.model.JsonFields.optNonBlankString
import org.json.JSONObject

/**
 * 当前用户在家族中的身份：角色、角色展示词、累计贡献与加入时间。
 */
data class FamilyMine(
    val role: String,
    val roleLabel: String,
    val contributedTotal: Int,
    val joinedAt: String?,
) {
    companion object {
        fun parse(json: JSONObject): FamilyMine = FamilyMine(
            role = json.optString("role"),
            roleLabel = json.optString("role_label"),
            contributedTotal = getInt(json, "contributed_total", 0),
            joinedAt = optNonBlankString(json, "joined_at"),
        )
    }
}
