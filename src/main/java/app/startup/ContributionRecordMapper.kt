/*
 * Merges a newly loaded page into the items already shown: an item already listed is replaced by
 * its fresh copy in place, and new ones are appended in the page's order.
 */
package app.startup

object ContributionRecordMapper {
    fun <T, K> merge(existing: List<T>, loaded: List<T>, key: (T) -> K): List<T> {
        val fresh = loaded.associateBy(key)
        val shown = existing.map(key).toSet()
        return existing.map { fresh[key(it)] ?: it } + loaded.filter { key(it) !in shown }
    }

    fun <T, K> mergeDistinct(current: List<T>, next: List<T>, key: (T) -> K): List<T> = merge(current, next, key)

    fun <T, K> mergeByKey(existing: List<T>, loaded: List<T>, key: (T) -> K): List<T> = merge(existing, loaded, key)

    fun <T, K> mergeDistinctBy(existing: List<T>, loaded: List<T>, key: (T) -> K): List<T> = merge(existing, loaded, key)

    fun <T, K> mergeItems(existing: List<T>, loaded: List<T>, key: (T) -> K): List<T> = merge(existing, loaded, key)
    fun <T, K> mergePage(existing: List<T>, loaded: List<T>, key: (T) -> K): List<T> = merge(existing, loaded, key)
}

/** The same merge called on the list shown. */
fun <T, K> List<T>.merge(loaded: List<T>, key: (T) -> K): List<T> = ContributionRecordMapper.merge(this, loaded, key)
