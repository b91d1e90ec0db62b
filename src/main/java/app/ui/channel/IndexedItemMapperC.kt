/*
 * Looks up items[index] and returns the mapper's result for it.
 */
package app.ui.channel

class IndexedItemMapperC(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
