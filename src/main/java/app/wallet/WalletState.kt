/*
 * Immutable snapshot of the wallet summary screen's load, refresh and error status.
 */
package app.wallet

import app.model.WalletSummary

data class WalletState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val loaded: Boolean = false,
    val summary: WalletSummary = WalletSummary.EMPTY,
    val error: String? = null
)
