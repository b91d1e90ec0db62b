/*
 * Wraps WalletTxViewModel.loadMore as a no-argument callback for the transaction list.
 */
package app.nav

import app.wallet.WalletTxViewModel

class WalletLoadMoreRef(private val txVm: WalletTxViewModel) : () -> Unit {
    override fun invoke() {
        txVm.loadMore()
    }
}
