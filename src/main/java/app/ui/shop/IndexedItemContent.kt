/*
 * Adapts an (index, address) callback to an index-only one by looking up items[index].
 */
package app.ui.shop

import app.model.ShopAddress

class IndexedItemContent(private val content: (Int, ShopAddress) -> Any?, private val items: List<ShopAddress>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = content(index, items[index])
}
