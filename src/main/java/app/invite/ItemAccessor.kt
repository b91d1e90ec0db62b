/*
 * An out-of-range index throws from List.get before transform runs.
 */
package app.invite

/** 按下标取出列表项并交给 transform。 */
internal class ItemAccessor(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = transform(items[index])
}
