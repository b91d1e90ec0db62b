/*
 * Carries the ad limits and reward-button switches sent by the server, and builds them from a JSON
 * object that may be null.
 */
package app.model

import org.json.JSONObject

/**
 * Server-driven advertising strategy.
 *
 * [fromJson] falls back to zero limits, an enabled reward FAB and no confirm step for absent fields.
 */
data class AdStrategy(
    val dailyIpuCap: Int,
    val newUserDays: Int,
    val newUserBlockTypes: List<String>,
    val rewardFabEnabled: Boolean = true,
    val rewardConfirmRequired: Boolean = false,
) {
    companion object {
        /**
         * The defaults given here for the two reward flags match the constructor defaults, so
         * parsing and direct construction agree when those keys are absent.
         */
        fun fromJson(json: JSONObject?): AdStrategy = AdStrategy(
            dailyIpuCap = JsonFields.getInt(json, "daily_ipu_cap", 0),
            newUserDays = JsonFields.getInt(json, "new_user_days", 0),
            newUserBlockTypes = JsonFields.optStringList(json, "new_user_block_types"),
            rewardFabEnabled = JsonFields.getBoolean(json, "reward_fab_enabled", true),
            rewardConfirmRequired = JsonFields.getBoolean(json, "reward_confirm_required", false),
        )
    }
}
