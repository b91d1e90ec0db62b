package app.ui.task

/**
 * Maps an index to the value computed from that index and the list item at it.
 */
internal class IndexedItemMapper(
    private val mapper: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException for an index outside items, before mapper runs.
     */
    override fun invoke(index: Int): Any? = mapper(index, items[index])
}
