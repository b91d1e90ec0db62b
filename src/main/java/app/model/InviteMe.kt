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
    /** Whether the user has bound an inviter, under the name the claim screen reads. */
    val isInvited: Boolean get() = bound

    companion object Parser {
        /**
         * Each count defaults to 0. Each list comes from optJSONObjectList and is mapped element
         * by element, so stages, milestones and invitees keep the payload's order.
         * InviteeDetail.fromJson always receives true here, while stages and milestones go through
         * their Parser companions.
         */
        fun parseInviteMe(json: JSONObject?): InviteMe = with(JsonFields) {
            InviteMe(
                code = optNonBlankString(json, "code"),
                shareUrl = optNonBlankString(json, "share_url"),
                shareOrigin = optNonBlankString(json, "share_origin"),
                bound = getBoolean(json, "bound", false),
                appliedAt = optNonBlankString(json, "applied_at"),
                inviteeCount = getInt(json, "invitee_count", 0),
                rewardTotal = getInt(json, "reward_total", 0),
                unlocked = getInt(json, "unlocked", 0),
                locked = getInt(json, "locked", 0),
                stages = optJSONObjectList(json, "stages").map { InviteStage.Parser.parse(it) },
                milestones = optJSONObjectList(json, "milestones").map { InviteMilestone.Parser.parse(it) },
                invitees = optJSONObjectList(json, "invitees").map { InviteeDetail.fromJson(it, true) }
            )
        }
    }
}
