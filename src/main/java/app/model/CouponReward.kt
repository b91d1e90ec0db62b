/*
 * Coupon reward record built from a JSON object.
 */
package app.model

import org.json.JSONObject

data class CouponReward(val id: String, val amount: Int, val status: String, val reason: String) {
    companion object {
        /**
         * Null text fields become empty strings via orEmpty, so every field is non-null; amount
         * passes 0 to getInt as its fallback.
         */
        fun fromJson(json: JSONObject) = CouponReward(
            id = JsonFields.optStringLoose(json, "id").orEmpty(),
            amount = JsonFields.getInt(json, "amount", 0),
            status = JsonFields.optStringLoose(json, "status").orEmpty(),
            reason = JsonFields.optStringLoose(json, "reason").orEmpty(),
        )
    }
}
