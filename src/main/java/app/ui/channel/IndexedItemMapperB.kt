/*
 * Maps an index to mapper(items[index]), and bad indices throw.
 */
package app.ui.channel

class IndexedItemMapperB(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = mapper(items[index])
}
