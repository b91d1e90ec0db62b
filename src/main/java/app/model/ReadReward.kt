/*
 * Models the state of a reading reward parsed from a JSON object. A null object returns the shared
 * `empty` instance, which is disabled, unclaimed, has zero seconds and no token.
 */
package app.model

import org.json.JSONObject

data class ReadReward(
    val enabled: Boolean,
    val claimed: Boolean,
    val remainSec: Int,
    val readToken: String?,
    val minStaySec: Int,
) {
    /**
     * True only when the reward is enabled, unclaimed and has a non-blank read token, so an
     * enabled, unclaimed reward whose token is "  " still gives false.
     */
    val canClaim: Boolean get() = enabled && !claimed && !readToken.isNullOrBlank()

    companion object Parser {
        val empty = ReadReward(false, false, 0, null, 0)
        fun parse(json: JSONObject?): ReadReward {
            if (json == null) return empty
            return ReadReward(
                enabled = JsonFields.getBoolean(json, "enabled", false),
                claimed = JsonFields.getBoolean(json, "claimed", false),
                remainSec = JsonFields.getInt(json, "remain_sec", 0),
                readToken = JsonFields.optNonBlankString(json, "read_token"),
                minStaySec = JsonFields.getInt(json, "min_stay_sec", 0),
            )
        }
    }
}
