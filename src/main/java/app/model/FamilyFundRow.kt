/*
 * Holds one fund row parsed leniently from JSON, where fromJson fills defaults instead of throwing
 * when a field is missing.
 */
package app.model

data class FamilyFundRow(
    val id: String,
    val kind: String,
    val kindLabel: String,
    val amount: Int,
    val balanceAfter: Int,
    val nickname: String?,
    val remark: String?,
    val createdAt: String?
) {
    companion object {
        /**
         * A missing id, kind or kind_label becomes an empty string, a missing or unconvertible
         * amount or balance becomes 0, and blank optional texts become null.
         */
        fun fromJson(json: org.json.JSONObject): FamilyFundRow = FamilyFundRow(
            id = json.optString("id"),
            kind = json.optString("kind"),
            kindLabel = json.optString("kind_label"),
            amount = JsonFields.getInt(json, "amount", 0),
            balanceAfter = JsonFields.getInt(json, "balance_after", 0),
            nickname = JsonFields.optNonBlankString(json, "nickname"),
            remark = JsonFields.optNonBlankString(json, "remark"),
            createdAt = JsonFields.optNonBlankString(json, "created_at")
        )
    }
}
