package app.ui.task

// Reads the item at the index and yields no value for it
internal class TaskKeyedItem(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The result is always null, yet an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
