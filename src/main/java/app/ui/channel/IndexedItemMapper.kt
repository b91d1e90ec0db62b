/*
 * Applies mapper to items[index], and an out-of-range index throws.
 */
package app.ui.channel

class IndexedItemMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
