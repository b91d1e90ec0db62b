/*
 * Builds a welfare claim record from JSON, treating most fields as required and a few as optional.
 */
package app.model

import org.json.JSONObject

data class WelfareClaim(
    val id: String,
    val kind: String,
    val targetId: String,
    val name: String,
    val amount: Int,
    val status: String,
    val businessDate: String,
    val adSessionId: String?,
    val adScene: String,
    val adSlotCode: String,
    val adPlatformCode: String,
    val walletTxId: String?,
    val adType: String,
) {
    companion object {
        /**
         * The required fields use the org.json getters, so a missing id, amount or other required
         * key throws JSONException instead of producing a partial claim. Only the ad session and
         * wallet transaction ids may be null, and ad type falls back to reward when its key is
         * absent.
         */
        fun fromJson(json: JSONObject): WelfareClaim =
            WelfareClaim(
                id = json.getString("id"),
                kind = json.getString("kind"),
                targetId = json.getString("target_id"),
                name = json.getString("name"),
                amount = json.getInt("amount"),
                status = json.getString("status"),
                businessDate = json.getString("business_date"),
                adSessionId = JsonFields.optNonBlankString(json, "ad_session_id"),
                adScene = json.getString("ad_scene"),
                adSlotCode = json.getString("ad_slot_code"),
                adPlatformCode = json.getString("ad_platform_code"),
                walletTxId = JsonFields.optNonBlankString(json, "wallet_tx_id"),
                adType = json.optString("ad_type", "reward"),
            )
    }
}
