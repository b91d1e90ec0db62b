package app.nav

import app.wallet.WalletTxViewModel as CollectionUtils

/**
 * Function object bound to one list. Each call asks for the next page.
 */
class WalletLoadMoreRef(private val txVm: CollectionUtils) : () -> Unit {
    override fun invoke() {
        txVm.loadMore()
    }
}
