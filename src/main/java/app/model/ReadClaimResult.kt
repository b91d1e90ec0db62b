/*
 * Holds the outcome of a reading reward claim: whether it was granted, duplicated or held, plus
 * the amount and transaction id.
 */
package app.model

import org.json.JSONObject

data class ReadClaimResult(
    val granted: Boolean,
    val amount: Int,
    val duplicated: Boolean,
    val held: Boolean,
    val transactionId: String?,
) {
    companion object {
        /**
         * Accepts a nullable object and reads every field through JsonUtils with defaults of false
         * and 0 instead of throwing getters.
         */
        fun fromJson(json: JSONObject?) = ReadClaimResult(
            granted = JsonUtils.optBoolean(json, "granted", false),
            amount = JsonUtils.optInt(json, "amount", 0),
            duplicated = JsonUtils.optBoolean(json, "duplicated", false),
            held = JsonUtils.optBoolean(json, "held", false),
            transactionId = JsonUtils.optStringOrNull(json, "transaction_id"),
        )
    }
}
