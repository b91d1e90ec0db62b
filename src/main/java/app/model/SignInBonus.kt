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
    // The names the sign-in screen reads: a bonus segment is running, it is reached, its range and
    // its settlement.
    val hasNext: Boolean get() = enabled

    val isFull: Boolean get() = achieved

    val minReward: Int get() = minCoin

    val maxReward: Int get() = maxCoin

    val settlementStatus: String get() = status

    companion object {
        fun fromJson(json: JSONObject?): SignInBonus = with(JsonFields) {
            SignInBonus(
                enabled = getBoolean(json, "enabled", false),
                days = getInt(json, "days", 7),
                minCoin = getInt(json, "min_coin", 0),
                maxCoin = getInt(json, "max_coin", 0),
                achieved = getBoolean(json, "achieved", false),
                rewardCoin = getInt(json, "reward_coin", 0),
                status = optNonBlankString(json, "status") ?: "NONE",
            )
        }
    }
}
