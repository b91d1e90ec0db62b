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
                inviteEnabled = JsonFields.getBoolean(obj, "invite_enabled", false),
                contentReadRewardEnabled = JsonFields.getBoolean(obj, "content_read_reward_enabled", false),
                versionGateEnabled = JsonFields.getBoolean(obj, "version_gate_enabled", false),
                shopEnabled = JsonFields.getBoolean(obj, "shop_enabled", false),
                familyEnabled = JsonFields.getBoolean(obj, "family_enabled", false),
                feedbackEnabled = JsonFields.getBoolean(obj, "feedback_enabled", false),
            )

        /**
         * Returns the shared NONE instance rather than building a new all-false object.
         */
        fun disabled(): ClientFeatures = NONE
    }
}
