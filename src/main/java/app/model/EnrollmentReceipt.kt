/*
 * Builds an enrollment receipt from JSON, where verified is true only when "result" equals
 * "success" exactly and a missing receipt id becomes an empty string.
 */
package app.model

import org.json.JSONObject

data class EnrollmentReceipt(
    val receiptId: String,
    val verified: Boolean,
    val createdAt: String?,
) {
    companion object Parser {
        fun parse(json: JSONObject): EnrollmentReceipt = EnrollmentReceipt(
            receiptId = JsonFields.optStringLoose(json, "receipt_id") ?: "",
            verified = json.optString("result") == "success",
            createdAt = JsonFields.optNonBlankString(json, "created_at"),
        )
    }
}
