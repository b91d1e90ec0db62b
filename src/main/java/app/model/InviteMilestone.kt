/*
 * Describes one invite reward stage: the threshold to reach, the amount paid, the current
 * progress, and whether and when it was reached.
 */
package app.model

import org.json.JSONObject

data class InviteMilestone(
    val stageNo: Int,
    val threshold: Int,
    val amount: Int,
    val reached: Boolean,
    val reachedAt: String?,
    val progress: Int
) {
    companion object Parser {
        /**
         * Unlike the nullable parsers here, this one needs a non-null object, and 0 is the
         * fallback for every number.
         */
        fun parse(json: JSONObject): InviteMilestone {
            return InviteMilestone(
                stageNo = JsonFields.getInt(json, "stage_no", 0),
                threshold = JsonFields.getInt(json, "threshold", 0),
                amount = JsonFields.getInt(json, "amount", 0),
                reached = JsonFields.getBoolean(json, "reached", false),
                reachedAt = JsonFields.optNonBlankString(json, "reached_at"),
                progress = JsonFields.getInt(json, "progress", 0)
            )
        }
    }
}
