/*
 * Holds one calendar day's sign-in data. It is built by fromJson, and the status helpers classify
 * that day.
 */
package app.model

import org.json.JSONObject

/** 单日签到信息。 */
data class SignInDay(
    val date: String,
    val day: Int,
    val status: String,
    val rewardCoin: Int,
    val continuousDays: Int,
    val canMakeup: Boolean,
    val canSign: Boolean,
    val makeup: Boolean,
) {
    /**
     * Each status helper does an exact, case-sensitive comparison. A day whose status matches none
     * of the three, such as an empty status, reports false for all of them.
     */
    val isSigned: Boolean get() = status == "signed"

    val isToday: Boolean get() = status == "today"

    val isMissed: Boolean get() = status == "missed"

    // The names the sign-in screen reads.
    val isMakeup: Boolean get() = makeup

    val reward: Int get() = rewardCoin

    companion object {
        /**
         * The date stays a raw string, and SignInCalendar parses it later for weekday alignment.
         */
        fun fromJson(json: JSONObject): SignInDay = SignInDay(
            date = JsonFields.optStringLoose(json, "date") ?: "",
            day = JsonFields.getInt(json, "day", 0),
            status = JsonFields.optStringLoose(json, "status") ?: "",
            rewardCoin = JsonFields.getInt(json, "reward_coin", 0),
            continuousDays = JsonFields.getInt(json, "continuous_days", 0),
            canMakeup = JsonFields.getBoolean(json, "can_makeup", false),
            canSign = JsonFields.getBoolean(json, "can_sign", false),
            makeup = JsonFields.getBoolean(json, "makeup", false),
        )
    }
}
