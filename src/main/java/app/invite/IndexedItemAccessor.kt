/*
 * Behaves the same as ItemAccessor: it looks up the index, then applies transform, and
 * out-of-range indices throw.
 */
package app.invite

/** 按下标取出列表项并交给 transform。 */
internal class IndexedItemAccessor(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = transform(items[index])
}
