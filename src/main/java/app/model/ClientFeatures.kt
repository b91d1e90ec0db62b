/*
 * Holds the server's per-feature switches, plus two fixed presets for everything off and
 * everything on.
 */
package app.model

import org.json.JSONObject

/** Client feature flags sent by the server. */
data class ClientFeatures(
    val inviteEnabled: Boolean,
    val contentReadRewardEnabled: Boolean,
    val versionGateEnabled: Boolean,
    val shopEnabled: Boolean,
    val familyEnabled: Boolean,
    val feedbackEnabled: Boolean,
) {
    companion object {
        /** All features off */
        val NONE = ClientFeatures(false, false, false, false, false, false)

        /** All features on */
        val ALL = ClientFeatures(true, true, true, true, true, true)

        /**
         * Each flag defaults to false, so a feature stays off unless the server sends it as
         * enabled. The obj value may be null and is passed straight to the boolean reads.
         */
        fun fromJson(obj: JSONObject?): ClientFeatures =
            ClientFeatures(
                inviteEnabled = obj.getBoolean("invite_enabled", false),
                contentReadRewardEnabled = obj.getBoolean("content_read_reward_enabled", false),
                versionGateEnabled = obj.getBoolean("version_gate_enabled", false),
                shopEnabled = obj.getBoolean("shop_enabled", false),
                familyEnabled = obj.getBoolean("family_enabled", false),
                feedbackEnabled = obj.getBoolean("feedback_enabled", false),
            )

        /**
         * Returns the shared NONE instance rather than building a new all-false object.
         */
        fun disabled(): ClientFeatures = NONE
    }
}
