/*
 * Parses a family pre-check response and maps its reason code to a user-facing message; found and
 * canJoin default to false when absent.
 */
package app.model

import org.json.JSONObject

/**
 * 家庭预查结果，能否加入见 [canJoin]。
 */
data class FamilyPeek(
    val found: Boolean,
    val canJoin: Boolean,
    val reason: String?,
    val family: FamilyInfo?,
) {
    val joinable: Boolean get() = canJoin

    /** 不能加入时给用户看的中文原因。 */
    val reasonMessage: String?
        get() = when (reason) {
            // No reason means no message, even when canJoin is false; any unrecognised code falls
            // through to the generic message.
            null -> null
            "not_found" -> "没找到这个家庭，检查一下编号"
            "dissolved" -> "该家庭已解散，不能再加入"
            "full" -> "该家庭已满员，换个家庭试试"
            else -> "暂时加不进这个家庭"
        }

    companion object {
        /**
         * family is built only when a nested family object exists, otherwise it stays null.
         */
        fun fromJson(json: JSONObject): FamilyPeek = with(JsonFields) {
            FamilyPeek(
                found = getBoolean(json, "found", false),
                canJoin = getBoolean(json, "can_join", false),
                reason = optNonBlankString(json, "reason"),
                family = optJSONObject(json, "family")?.let(FamilyInfo::fromJson),
            )
        }
    }
}
