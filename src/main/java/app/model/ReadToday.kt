/*
 * Counts today's claimed reading rewards against the daily limit. Unlike ReadReward, a null object
 * yields null rather than a default instance.
 */
package app.model

import org.json.JSONObject

data class ReadToday(
    val claimed: Int,
    val dailyLimit: Int,
) {
    companion object Parser {
        fun parse(json: JSONObject?): ReadToday? {
            if (json == null) return null
            return ReadToday(
                claimed = JsonFields.getInt(json, "claimed", 0),
                dailyLimit = JsonFields.getInt(json, "daily_limit", 0),
            )
        }
    }
}
