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
         * Accepts a nullable object and reads every field through JsonFields with defaults of false
         * and 0 instead of throwing getters.
         */
        fun fromJson(json: JSONObject?) = ReadClaimResult(
            granted = JsonFields.getBoolean(json, "granted", false),
            amount = JsonFields.getInt(json, "amount", 0),
            duplicated = JsonFields.getBoolean(json, "duplicated", false),
            held = JsonFields.getBoolean(json, "held", false),
            transactionId = JsonFields.optNonBlankString(json, "transaction_id"),
        )
    }
}
