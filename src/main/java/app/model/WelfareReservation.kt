/*
 * Models a booked welfare reservation and parses it from JSON, reading every scalar field with
 * strict org.json getters.
 */
package app.model

import org.json.JSONObject

/**
 * Welfare reservation: a booked welfare day with its claim date and status.
 *
 * [claim] is only set when the payload carries a `claim` object.
 */
data class WelfareReservation(
    val id: String,
    val amount: Int,
    val bookedDate: String,
    val claimDate: String,
    val status: String,
    val claim: WelfareClaim?,
) {
    companion object {
        /**
         * Any missing scalar field makes its org.json getter throw, so the whole reservation fails
         * to parse; only claim may be absent.
         */
        fun fromJson(j: JSONObject) = WelfareReservation(
            id = j.getString("id"),
            amount = j.getInt("amount"),
            bookedDate = j.getString("booked_date"),
            claimDate = j.getString("claim_date"),
            status = j.getString("status"),
            claim = JsonFields.optJSONObject(j, "claim")?.let(WelfareClaim::fromJson),
        )
    }
}
