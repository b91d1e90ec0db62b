/*
 * Base class for map entry sets that leaves entry lookup and removal to subclasses.
 */
package app.collections

abstract class AbstractEntrySet<K, V> : AbstractMutableSet<MutableMap.MutableEntry<K, V>> {
    protected constructor()

    /**
     * Kept final so every membership check goes through containsEntry, which takes read-only
     * Map.Entry values.
     */
    final override fun contains(element: MutableMap.MutableEntry<K, V>): Boolean = containsEntry(element)

    abstract fun containsEntry(element: Map.Entry<K, V>): Boolean

    abstract override fun remove(element: MutableMap.MutableEntry<K, V>): Boolean
}
