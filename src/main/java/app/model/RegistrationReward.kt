/*
 * Holds a registration reward parsed strictly from JSON: fromJson throws when a field is missing
 * or the combination is not allowed, instead of using defaults.
 */
package app.model

data class RegistrationReward(
    val status: String,
    val amount: Int,
    val transactionId: String?,
    val expiresAt: String? = null
) {
    companion object {
        fun fromJson(json: org.json.JSONObject): RegistrationReward {
            val status = json.getString("status")
            require(status in setOf("PENDING", "CLAIMED", "HELD", "UNAVAILABLE"))
            val amount = json.getInt("amount")
            // The amount may be zero only when the status is UNAVAILABLE; PENDING with 0 throws.
            require(amount >= 0 && (status == "UNAVAILABLE" || amount > 0))
            val transactionId = JsonFields.optNonBlankString(json, "transaction_id")
            // A CLAIMED reward needs a non-blank transaction_id.
            require(status != "CLAIMED" || !transactionId.isNullOrBlank())
            return RegistrationReward(status, amount, transactionId, JsonFields.optNonBlankString(json, "expires_at"))
        }
    }
}
