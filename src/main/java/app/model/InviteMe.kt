/*
 * Models the user's invite summary and parses it in one pass from JSON. Scalars come from
 * JsonFields helpers, and each list is delegated to its element type's parser.
 */
package app.model

import org.json.JSONObject

/** 邀请信息。 */
data class InviteMe(
    val code: String?,
    val shareUrl: String?,
    /** 分享来源（share_origin）。 */
    val shareOrigin: String?,
    val bound: Boolean,
    val appliedAt: String?,
    val inviteeCount: Int,
    val rewardTotal: Int,
    val unlocked: Int,
    val locked: Int,
    val stages: List<InviteStage>,
    val milestones: List<InviteMilestone>,
    val invitees: List<InviteeDetail>
) {
    companion object Parser {
        /**
         * Each count defaults to 0. Each list comes from optJSONObjectList and is mapped element
         * by element, so stages, milestones and invitees keep the payload's order.
         * InviteeDetail.parse always receives true here, while stages and milestones go through
         * their PARSER objects.
         */
        fun parseInviteMe(json: JSONObject?): InviteMe = with(JsonFields) {
            InviteMe(
                code = json.optNonBlankString("code"),
                shareUrl = json.optNonBlankString("share_url"),
                shareOrigin = json.optNonBlankString("share_origin"),
                bound = json.getBoolean("bound", false),
                appliedAt = json.optNonBlankString("applied_at"),
                inviteeCount = json.getInt("invitee_count", 0),
                rewardTotal = json.getInt("reward_total", 0),
                unlocked = json.getInt("unlocked", 0),
                locked = json.getInt("locked", 0),
                stages = json.optJSONObjectList("stages").map { InviteStage.PARSER.parse(it) },
                milestones = json.optJSONObjectList("milestones").map { InviteMilestone.PARSER.parse(it) },
                invitees = json.optJSONObjectList("invitees").map { InviteeDetail.parse(it, true) }
            )
        }
    }
}
