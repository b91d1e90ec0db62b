/*
 * Immutable transaction-list state with paging, filter and error fields, plus display labels
 * derived from them.
 */
package app.wallet

import app.config.CurrencyUnit
import app.model.WalletTransaction
import app.ui.components.formatPlain

data class WalletTxState(
    val filterKeys: Set<String> = emptySet(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val items: List<WalletTransaction> = emptyList(),
    val total: Int = 0,
    val filterIndex: Int = 0,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val pageError: String? = null,
    val balance: Int? = null
) {
    /**
     * Formatted balance with the currency name when a balance is known, otherwise a fixed fallback
     * text.
     */
    val balanceLabel: String
        get() = balance?.let { "\u5f53\u524d\u4f59\u989d ${formatPlain(it)} ${CurrencyUnit.displayName()}" }
            ?: "\u4f59\u989d\u6682\u4e0d\u53ef\u7528"

    val summaryText: String
        get() =
            when {
                // && binds tighter than ||, so this reads loading || (error != null &&
                // items.isEmpty()); otherwise a total of 12 yields the count text with 12.
                loading || error != null && items.isEmpty() ->
                    "\u6bcf\u4e00\u7b14\u5956\u52b1\u4e0e\u4f7f\u7528\u90fd\u6709\u8ff9\u53ef\u5faa"
                else -> "\u5171 $total \u6761"
            }
}
