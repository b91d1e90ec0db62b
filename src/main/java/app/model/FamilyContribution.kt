/*
 * Converts one contribution JSON object into an id, an amount and a creation time. A missing id
 * becomes an empty string, the amount defaults to zero, and the time may stay null.
 */
package app.model

import org.json.JSONObject

/** One contribution record. */
data class FamilyContribution(
    val id: String,
    val amount: Int,
    val createdAt: String?,
) {
    companion object {
        fun fromJson(json: JSONObject): FamilyContribution {
            return FamilyContribution(
                id = JsonFields.optStringLoose(json, "id") ?: "",
                amount = JsonFields.getInt(json, "amount", 0),
                createdAt = JsonFields.optNonBlankString(json, "created_at"),
            )
        }
    }
}
