package app.nav

import app.ui.wallet.UiState

/**
 * Function object bound to one wallet view model. Each call runs load().
 */
class WalletLoadRef(private val walletVm: UiState) : () -> Unit {
    override fun invoke() {
        walletVm.load()
    }
}
