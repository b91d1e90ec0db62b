/*
 * Parses the welfare status payload, made of reservation, meal and water sections plus claims,
 * into one snapshot and answers lookups against its business date.
 */
package app.model

import org.json.JSONObject

data class WelfareSummary(
    val serverTime: String,
    val nextRefreshAt: String,
    val businessDate: String,
    val enabled: Boolean,
    val reservationEnabled: Boolean,
    val reservationAmount: Int,
    val reservations: List<WelfareReservation>,
    val mealEnabled: Boolean,
    val meals: List<WelfareSlot>,
    val waterEnabled: Boolean,
    val waters: List<WelfareSlot>,
    val pending: List<WelfareClaim>,
    val reservationAmountMax: Int?
) {
    /**
     * Passes the amount and the optional maximum; the maximum is null whenever amount_max was
     * absent, zero or negative.
     */
    fun formatReservationAmount() = formatRange(reservationAmount, reservationAmountMax)
    /**
     * Returns the first reservation whose claimDate equals businessDate, or null.
     */
    fun findReservation() = reservations.find { it.claimDate == businessDate }
    /**
     * Compares bookedDate rather than claimDate, so it can return a different reservation from
     * findReservation.
     */
    fun findReservationById() = reservations.find { it.bookedDate == businessDate }
    // True when any welfare feature is switched on or there is something claimed or pending.
    fun hasActiveWelfare() = (enabled && (reservationEnabled || mealEnabled || waterEnabled)) || reservations.isNotEmpty() || pending.isNotEmpty() || meals.any { it.claim != null } || waters.any { it.claim != null }

    // The names the welfare block reads.
    val isEnabled: Boolean get() = enabled
    val isReservationEnabled: Boolean get() = reservationEnabled
    val isMealEnabled: Boolean get() = mealEnabled
    val isWaterEnabled: Boolean get() = waterEnabled
    val hasPendingActions: Boolean get() = hasActiveWelfare()
    fun findReservationForDate() = findReservation()
    fun findReservationForBusinessDay() = findReservationById()

    companion object {
        fun fromJson(j: JSONObject): WelfareSummary {
            // The three sections and the top-level scalars are required; org.json's get methods
            // throw JSONException when any of them is missing or mistyped.
            val reservation = j.getJSONObject("reservation")
            val meal = j.getJSONObject("meal")
            val water = j.getJSONObject("water")
            // Arguments are positional and must keep the constructor's order; only PENDING or HELD
            // claims are kept, and optInt's 0 for a missing amount_max becomes null.
            return WelfareSummary(
                j.getString("server_time"), j.getString("next_refresh_at"), j.getString("business_date"), j.getBoolean("enabled"), reservation.getBoolean("enabled"), reservation.getInt("amount"),
                JsonFields.optJSONObjectList(j, "reservations").map(WelfareReservation::fromJson), meal.getBoolean("enabled"), JsonFields.optJSONObjectList(meal, "slots").map(WelfareSlot::parse),
                water.getBoolean("enabled"), JsonFields.optJSONObjectList(water, "slots").map(WelfareSlot::parse),
                JsonFields.optJSONObjectList(j, "pending_claims").map(WelfareClaim::fromJson).filter { it.status in setOf("PENDING", "HELD") },
                reservation.optInt("amount_max").takeIf { it > 0 }
            )
        }
    }
}
