/*
 * Parses the server's ad reward verification result, defaulting flags to false and wallet amount
 * to 0.
 */
package app.model

import org.json.JSONObject

data class AdRewardStatus(
    val eventId: String,
    val verified: Boolean,
    val processed: Boolean,
    val walletAmount: Int,
    val balance: Int?,
    val status: String,
    val transactionId: String?,
) {
    companion object {
        val factory = AdRewardStatusFactory()
    }

    class AdRewardStatusFactory {
        fun parse(json: JSONObject): AdRewardStatus {
            val fields = JsonFields
            val eventId = fields.optStringLoose(json, "event_id") ?: ""
            // A missing or blank status is reported as "pending". Balance and transaction id stay
            // null when absent, unlike wallet amount, which defaults to 0.
            return AdRewardStatus(
                eventId,
                fields.getBoolean(json, "verified", false),
                fields.getBoolean(json, "processed", false),
                fields.getInt(json, "wallet_amount", 0),
                fields.optInteger(json, "balance"),
                fields.optNonBlankString(json, "status") ?: "pending",
                fields.optNonBlankString(json, "transaction_id"),
            )
        }
    }
}
