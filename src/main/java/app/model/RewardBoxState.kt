/*
 * Holds the reward box status sent by the server, built by fromJson from an object that may be
 * null. Every field has a default, so a null or empty object gives a hidden, unplayable box with
 * zero counts and empty texts, while fab_enabled still defaults to true.
 */
package app.model

import app.util.DateFormatter

data class RewardBoxState(
    val visible: Boolean,
    val fabEnabled: Boolean,
    val playable: Boolean,
    val reason: String,
    val message: String,
    val serverNow: Long,
    val businessDay: String,
    val todayCount: Int,
    val deviceTodayCount: Int,
    val dailyLimit: Int,
    val openedCount: Int,
    val slotCode: String?,
    val nextAvailableAt: Long?,
    val resetAt: Long?,
    val todayIncome: Int
) {
    companion object {
        /**
         * When DateFormatter.parseInstant returns null for server_now, serverNow falls back to the
         * device clock, so it always holds a time; nextAvailableAt and resetAt stay null in that
         * case. Counts use getInt, so "5" and 5.0 both read as 5 and unconvertible values read as
         * 0.
         */
        fun fromJson(json: org.json.JSONObject?): RewardBoxState = RewardBoxState(
            visible = JsonFields.getBoolean(json, "visible", false),
            fabEnabled = JsonFields.getBoolean(json, "fab_enabled", true),
            playable = JsonFields.getBoolean(json, "playable", false),
            reason = JsonFields.optStringLoose(json, "reason").orEmpty(),
            message = JsonFields.optStringLoose(json, "message").orEmpty(),
            serverNow = DateFormatter.parseInstant(JsonFields.optStringLoose(json, "server_now"))?.toEpochMilli()
                ?: System.currentTimeMillis(),
            businessDay = JsonFields.optStringLoose(json, "business_day").orEmpty(),
            todayCount = JsonFields.getInt(json, "today_count", 0),
            deviceTodayCount = JsonFields.getInt(json, "device_today_count", 0),
            dailyLimit = JsonFields.getInt(json, "daily_limit", 0),
            openedCount = JsonFields.getInt(json, "opened_count", 0),
            slotCode = JsonFields.optNonBlankString(json, "slot_code"),
            nextAvailableAt = DateFormatter.parseInstant(JsonFields.optStringLoose(json, "next_available_at"))
                ?.toEpochMilli(),
            resetAt = DateFormatter.parseInstant(JsonFields.optStringLoose(json, "reset_at"))?.toEpochMilli(),
            todayIncome = JsonFields.getInt(json, "today_income", 0)
        )
    }
}
