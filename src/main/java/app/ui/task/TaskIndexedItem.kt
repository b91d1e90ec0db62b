package app.ui.task

// Applies [content] to the index and the item at that index
internal class TaskIndexedItem(
    private val content: (Int, Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return content(index, items[index])
    }
}
