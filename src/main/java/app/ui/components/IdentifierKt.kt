/*
 * Uses id as the list key, or an index-based key when id is blank.
 */
package app.ui.components

fun keyFor(id: String, i: Int): Any = if (id.isBlank()) IndexKey(i) else id

/** The list key of an item without an id: its position. */
data class IndexKey(val index: Int)
