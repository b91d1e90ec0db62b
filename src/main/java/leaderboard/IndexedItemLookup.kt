/*
 * Maps an index to mapper(items[index]). An out-of-range index throws from list access.
 */
package leaderboard

internal class IndexedItemLookup(private val mapper: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = mapper(items[index])
}
