/*
 * Wraps WalletViewModel.load as a no-argument callback for the wallet screen.
 */
package app.nav

import app.wallet.WalletViewModel

class WalletLoadRef(private val walletVm: WalletViewModel) : () -> Unit {
    override fun invoke() {
        walletVm.load()
    }
}
