/*
 * Adapts OrderListViewModel.selectSort to an (Int) -> Unit callback; invoke and onSortSelected
 * forward the same value.
 */
package app.nav

import app.ui.shop.OrderListViewModel

internal class SelectSortFunction(private val receiver: OrderListViewModel) : (Int) -> Unit {
    override fun invoke(sort: Int) {
        onSortSelected(sort)
    }

    fun onSortSelected(sort: Int) {
        receiver.selectSort(sort)
    }
}
