/*
 * Builds an invitee record from a JSON object by reading each key once into a local and then
 * assembling the data class. Fallbacks are an empty-string id, zero for every amount and false for
 * the guest flag. Nested stage objects become InviteStage values only when the caller asks for
 * them; otherwise the list is empty. displayName then shows the nickname or a label chosen by
 * isGuest.
 */
package app.model

import org.json.JSONObject

data class InviteeDetail(
    val userId: String,
    val nickname: String?,
    val avatarUrl: String?,
    val isGuest: Boolean,
    val joinedAt: String?,
    val earned: Int,
    val unlockedAmount: Int,
    val lockedAmount: Int,
    val stages: List<InviteStage>,
    val joinedDay: String?,
    val lastActiveAt: String?,
) {
    val id: String get() = userId

    /** Non-blank nickname; falls back to "游客 *" for guests and "好友" otherwise. */
    val displayName: String
        get() = nickname?.takeIf { it.isNotBlank() } ?: if (isGuest) "游客 *" else "好友"

    companion object {
        /**
         * Build from JSON; [stages] is only parsed when [parseStages] is true, otherwise it stays empty.
         */
        fun fromJson(json: JSONObject, parseStages: Boolean): InviteeDetail {
            // A null user_id becomes an empty string, so userId is never null.
            val userId = JsonFields.optStringLoose(json, "user_id") ?: ""
            val nickname = JsonFields.optNonBlankString(json, "nickname")
            val avatarUrl = JsonFields.optNonBlankString(json, "avatar_url")
            val isGuest = JsonFields.getBoolean(json, "is_guest", false)
            val joinedAt = JsonFields.optNonBlankString(json, "joined_at")
            val joinedDay = JsonFields.optNonBlankString(json, "joined_day")
            val lastActiveAt = JsonFields.optNonBlankString(json, "last_active_at")
            val earned = JsonFields.getInt(json, "earned", 0)
            val unlockedAmount = JsonFields.getInt(json, "unlocked_amount", 0)
            val lockedAmount = JsonFields.getInt(json, "locked_amount", 0)
            // When parseStages is false, any stages array in the JSON is ignored, and stages
            // equals emptyList().
            val stages: List<InviteStage> =
                if (parseStages) {
                    // Each object in the returned list goes through InviteStage.parse in turn,
                    // so the stages keep the order of that list.
                    val stagesArr = JsonFields.optJSONObjectList(json, "stages")
                    stagesArr.map { InviteStage.parse(it) }
                } else {
                    emptyList()
                }
            return InviteeDetail(
                userId = userId,
                nickname = nickname,
                avatarUrl = avatarUrl,
                isGuest = isGuest,
                joinedAt = joinedAt,
                earned = earned,
                unlockedAmount = unlockedAmount,
                lockedAmount = lockedAmount,
                stages = stages,
                joinedDay = joinedDay,
                lastActiveAt = lastActiveAt,
            )
        }
    }
}
