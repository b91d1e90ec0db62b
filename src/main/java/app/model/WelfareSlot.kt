/*
 * Models a welfare slot parsed from JSON. The user's claim, when present, overrides the slot's own
 * status and amount for display.
 */
package app.model

import org.json.JSONObject

/** 用户端补给槽位。 */
data class WelfareSlot(
    val id: String,
    val name: String,
    val amount: Int,
    val status: String,
    val startsAt: String,
    val endsAt: String,
    val claim: WelfareClaim?,
    val amountMax: Int?
) {
    /**
     * Falls back to the slot status when there is no claim or the claim's status is null.
     */
    val displayStatus: String get() = claim?.status ?: status
    /** 有领取记录时显示领取数额，否则显示数额范围。 */
    val amountText: String get() = claim?.amount?.toString() ?: formatRange(amount, amountMax)

    companion object {
        // optInt gives 0 for a missing amount_max, so zero or negative becomes null. The other
        // plain fields are required and throw if absent.
        fun parse(j: JSONObject) = WelfareSlot(
            id = j.getString("id"),
            name = j.getString("name"),
            amount = j.getInt("amount"),
            status = j.getString("status"),
            startsAt = j.getString("starts_at"),
            endsAt = j.getString("ends_at"),
            claim = JsonFields.optJSONObject(j, "claim")?.let(WelfareClaim::fromJson),
            amountMax = j.optInt("amount_max").takeIf { it > 0 }
        )
    }
}
