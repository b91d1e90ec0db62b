/*
 * The same lookup as the item variant: mapper(items[index]), recomputed on every call, with no
 * caching.
 */
package leaderboard

internal class IndexedKeyLookup(private val mapper: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = mapper(items[index])
}
