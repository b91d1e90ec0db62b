package app.model

import org.json.JSONObject

data class CouponReward(val id: String, val amount: Int, val status: String, val reason: String) {
    companion object {
        /**
         * Absent values become empty strings, and amount becomes 0.
         */
        fun fromJson(json: JSONObject) = CouponReward(
            id = json.stringOrNull("id").orEmpty(),
            amount = json.intOrDefault("amount", 0),
            status = json.stringOrNull("status").orEmpty(),
            reason = json.stringOrNull("reason").orEmpty(),
        )
    }
}
