/*
 * Invoking this callable object calls onSelect with the id of the captured product.
 */
package app.ui.shop

import app.model.ShopProduct

class ItemSelectAction(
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
