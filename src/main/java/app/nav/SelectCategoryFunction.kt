/*
 * Adapts OrderListViewModel.selectCategory to an (Int) -> Unit callback; invoke and
 * onCategorySelected forward the same id.
 */
package app.nav

import app.ui.shop.OrderListViewModel

internal class SelectCategoryFunction(private val receiver: OrderListViewModel) : (Int) -> Unit {
    override fun invoke(id: Int) {
        onCategorySelected(id)
    }

    fun onCategorySelected(id: Int) {
        receiver.selectCategory(id)
    }
}
