/*
 * Models the search screen as one immutable value: the typed and submitted keywords, filters,
 * history, paged results, and separate flags and errors for the first load, refreshing and paging;
 * the getters only rename fields.
 */
package search.ui

import app.model.ReadingCategory
import app.model.ReadingEntry

/** One kept search: the keyword as typed. */
typealias SearchHistoryItem = String

/**
 * If submittedKeyword is omitted it copies keyword, since Kotlin defaults may read earlier
 * parameters; loading starts true, so a fresh state is in first-load mode.
 */
data class SearchState(
    val keyword: String = "",
    val categoryId: String? = null,
    val snapshotAt: String? = null,
    val categories: List<ReadingCategory> = emptyList(),
    val history: List<SearchHistoryItem> = emptyList(),
    val results: List<ReadingEntry> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val submittedKeyword: String = keyword,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val moreError: String? = null,
    val error: String? = null,
) {
    // The search screen's names for the fields above.
    val query: String get() = submittedKeyword
    val searchText: String get() = keyword
    /**
     * Maps to refreshing, not loading; the first load is reported by isInitialLoading.
     */
    val isLoading: Boolean get() = refreshing
    val isInitialLoading: Boolean get() = loading
    val isLoadingMore: Boolean get() = loadingMore
    val entries: List<ReadingEntry> get() = results
    val footerText: String? get() = moreError
    val footerKey: Int get() = page
}
