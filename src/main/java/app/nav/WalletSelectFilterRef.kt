/*
 * Sends a selected filter index to WalletTxViewModel.selectFilter, and invoking the object equals
 * calling onFilterSelected.
 */
package app.nav

import app.wallet.WalletTxViewModel

class WalletSelectFilterRef(private val txVm: WalletTxViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onFilterSelected(index)
    }

    fun onFilterSelected(index: Int) {
        txVm.selectFilter(index)
    }
}
