/*
 * Immutable state of a paged favorites list; defaults mean a first load is running with no
 * entries, and first-load and append failures use separate error fields.
 */
package app.ui.reading

import app.model.ReadingEntry

data class ReadingFavoritesState(
    val entries: List<ReadingEntry> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val moreError: String? = null,
)
