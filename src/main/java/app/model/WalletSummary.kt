/*
 * Parses the wallet balance, locked and today-earned amounts, each defaulting to 0; EMPTY is an
 * all-zero summary.
 */
package app.model

import org.json.JSONObject

/** 钱包摘要。 */
data class WalletSummary(
    val balance: Int,
    val locked: Int,
    val todayEarned: Int = 0,
) {
    /** The hall reads the amount earned today under this name. */
    val todayAmount: Int get() = todayEarned

    companion object {
        val EMPTY = WalletSummary(0, 0)

        fun fromJson(json: JSONObject?): WalletSummary = with(JsonFields) {
            WalletSummary(getInt(json, "balance", 0), getInt(json, "locked", 0), getInt(json, "today_earned", 0))
        }
    }
}
