/*
 * Holds the real-name verification state shown on the profile page. Its constructor defaults allow
 * an unverified instance to be built without JSON.
 */
package app.model

import org.json.JSONObject

/** 个人页的实名状态。 */
data class MeRealName(
    val verified: Boolean = false,
    val nameMasked: String? = null,
    val idCardMasked: String? = null,
    val verifiedAt: String? = null,
) {
    companion object {
        /**
         * Verified falls back to false, and the masked fields and timestamp are null when blank.
         */
        fun fromJson(json: JSONObject): MeRealName = MeRealName(
            verified = JsonFields.getBoolean(json, "verified", false),
            nameMasked = JsonFields.optNonBlankString(json, "name_masked"),
            idCardMasked = JsonFields.optNonBlankString(json, "id_card_masked"),
            verifiedAt = JsonFields.optNonBlankString(json, "verified_at"),
        )
    }
}
