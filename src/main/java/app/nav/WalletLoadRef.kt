package app.nav

import app.wallet.WalletViewModel as UiState

/**
 * Function object bound to one wallet view model. Each call runs load().
 */
class WalletLoadRef(private val walletVm: UiState) : () -> Unit {
    override fun invoke() {
        walletVm.load()
    }
}
