/*
 * Index-to-value function: mapper applied to the item at index.
 */
package app.ui.channel

class IndexedItemMapperD(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
