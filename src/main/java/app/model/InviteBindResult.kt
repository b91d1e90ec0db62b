/*
 * Holds what binding an invite returns: the inviter's nickname, the new user's reward amount and
 * the reward stages.
 */
package app.model

import org.json.JSONObject

data class InviteBindResult(
    val inviterNickname: String?,
    val newUserRewardAmount: Int,
    val stages: List<InviteStage>,
) {
    companion object Parser {
        fun parse(json: JSONObject?): InviteBindResult = InviteBindResult(
            inviterNickname = JsonFields.optNonBlankString(json, "inviter_nickname"),
            newUserRewardAmount = JsonFields.getInt(json, "new_user_reward_amount", 0),
            stages = JsonFields.optJSONObjectList(json, "stages")
                .map { stage -> InviteStage.Parser.parse(stage) },
        )
    }
}
