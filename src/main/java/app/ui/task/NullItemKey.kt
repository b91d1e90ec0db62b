package app.ui.task

/**
 * Reads the item at the given index and always yields null.
 */
internal class NullItemKey(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read makes an out-of-range index throw instead of returning null.
        items[index]
        return null
    }
}
