/*
 * Holds a user's participation state in a check-in gift activity, parsed from JSON.
 */
package app.model

import org.json.JSONObject

/** 签到礼品活动的参与状态。 */
data class GiftParticipation(
    val id: String,
    val activityId: String,
    val status: String,
    val days: Int,
    val streak: Int,
    val todayChecked: Boolean,
    val voucherId: String?,
    val issuanceError: String?,
    val checkDates: List<String>,
    val pendingAdSession: String?,
    val createdAt: String?
) {
    val isTodayChecked: Boolean get() = todayChecked

    companion object {
        /**
         * id, activity_id, status, required_days and streak are required and throw JSONException
         * if missing. today_checked defaults to false. days is read from required_days.
         */
        fun parse(json: JSONObject) = GiftParticipation(
            id = json.getString("id"),
            activityId = json.getString("activity_id"),
            status = json.getString("status"),
            days = json.getInt("required_days"),
            streak = json.getInt("streak"),
            todayChecked = json.optBoolean("today_checked"),
            voucherId = JsonFields.optNonBlankString(json, "voucher_id"),
            issuanceError = JsonFields.optNonBlankString(json, "issuance_error"),
            checkDates = JsonFields.optStringList(json, "check_dates"),
            pendingAdSession = JsonFields.optNonBlankString(json, "pending_ad_session_id"),
            createdAt = JsonFields.optNonBlankString(json, "created_at")
        )
    }
}
