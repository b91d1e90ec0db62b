/*
 * Describes the current user's family standing read from JSON, where the state string drives the
 * membership checks and family, my and balance stay null when their keys are missing.
 */
package app.model

import org.json.JSONObject

/** @brief 本家族信息。 */
data class FamilyMe(
    val enabled: Boolean,
    val state: String,
    val config: FamilyConfig,
    val family: FamilyInfo?,
    val my: FamilyMine?,
    val balance: Int?,
) {
    /**
     * A leader also counts as a member, while the fallback state "none" counts as neither.
     */
    val isMember: Boolean get() = state == "member" || state == "leader"
    val isLeader: Boolean get() = state == "leader"

    /** The family balance, all of which the leader may extract. */
    val extractableAmount: Int? get() = balance

    companion object {
        fun fromJson(json: JSONObject): FamilyMe = FamilyMe(
            enabled = JsonFields.getBoolean(json, "enabled", false),
            state = json.optString("state", "none"),
            config = FamilyConfig.parse(json.optJSONObject("config")),
            family = json.optJSONObject("family")?.let { FamilyInfo.fromJson(it) },
            my = json.optJSONObject("my")?.let { FamilyMine.parse(it) },
            balance = JsonFields.optInteger(json, "balance"),
        )
    }

}
