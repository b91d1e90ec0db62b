/*
 * Turns an optional reward JSON object into a reward value, or into null.
 */
package app.model

import org.json.JSONObject

/** New-user reward; absent when the amount is not positive. */
data class NewUserReward(val amount: Int, val expiresAt: String?) {
    companion object {
        fun fromJson(obj: JSONObject?): NewUserReward? {
            if (obj == null) return null
            val amount = JsonFields.getInt(obj, "amount", 0)
            // Zero or negative amounts count as no reward, so amount 0 gives null rather than a
            // zero reward.
            if (amount <= 0) return null
            return NewUserReward(
                amount = amount,
                expiresAt = JsonFields.optNonBlankString(obj, "expires_at"),
            )
        }
    }
}
