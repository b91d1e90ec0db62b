/*
 * Key function that yields null for every index, yet an out-of-range index still throws when items
 * is read.
 */
package app.ui.shop

import app.model.ShopAddress

class NullItemKey(private val items: List<ShopAddress>) : (Int) -> Any? {
    override fun invoke(index: Int): Any?  {
        return items[index].run { null }
    }
}
