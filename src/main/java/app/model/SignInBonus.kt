/*
 * Parses a consecutive sign-in bonus snapshot from a possibly null JSON object, always returning a
 * value.
 */
package app.model

import org.json.JSONObject

/** 连签奖励快照。 */
data class SignInBonus(
    val enabled: Boolean,
    val days: Int,
    val minCoin: Int,
    val maxCoin: Int,
    val achieved: Boolean,
    val rewardCoin: Int,
    val status: String,
) {
    companion object {
        fun fromJson(json: JSONObject?): SignInBonus = json.run {
            SignInBonus(
                enabled = getBoolean("enabled", false),
                days = getInt("days", 7),
                minCoin = getInt("min_coin", 0),
                maxCoin = getInt("max_coin", 0),
                achieved = getBoolean("achieved", false),
                rewardCoin = getInt("reward_coin", 0),
                status = optNonBlankString("status") ?: "NONE",
            )
        }
    }
}
