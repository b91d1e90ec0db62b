/*
 * Pairs a display label with an optional reason to filter by.
 */
package app.wallet

data class TxFilter(
    val label: String,
    /** 筛选的 reason, 可为空. */
    val reason: String? = null,
)
