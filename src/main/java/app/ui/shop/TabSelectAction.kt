/*
 * A function object that, when invoked, passes the captured product's id to onSelect.
 */
package app.ui.shop

import app.model.ShopProduct

class TabSelectAction(
    private val onSelect: (String) -> Unit,
    private val product: ShopProduct,
) : () -> Unit {
    override fun invoke() {
        select()
    }

    private fun select() {
        onSelect(product.id)
    }
}
