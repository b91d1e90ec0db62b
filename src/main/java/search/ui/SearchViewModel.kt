/*
 * Holds the search screen's state in one Compose-observed value and drives paged loading through
 * the repository. Every change replaces the whole SearchState through setState. At most one search
 * job is tracked at a time. restartSearch cancels that job, resets paging and loads page 1.
 * loadMore and refresh return early while a job is active. loadMore carries the snapshotAt from
 * the first page so that later pages come from the same result set.
 */
package search.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ApiCall
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class SearchViewModel(
    private val container: AppContainer
) : ViewModel() {
    /**
     * History is read from the session store once here; afterwards it is only refreshed by
     * clearSearch and submitSearch.
     */
    private val state: MutableState<SearchState> =
        mutableStateOf(SearchState(history = container.sessionStore.recentSearches()))
    val uiState: SearchState
        get() = state.value
    private var searchJob: Job? = null

    init {
        // The first load is the only one that also fetches categories; reload and updateQuery pass
        // false.
        restartSearch(reloadCategories = true)
    }
    fun clearSearch() {
        val store = container.sessionStore
        // The store is cleared before the state, so the on-screen history never shows entries the
        // store no longer holds.
        store.clearRecentSearches()
        setState(uiState.copy(history = emptyList()))
    }


    private fun restartSearch(reloadCategories: Boolean) {
        // Cancelling first stops a slower earlier response from overwriting the state of the new
        // search.
        searchJob?.cancel()
        // The trimmed text becomes submittedKeyword, so "  cats  " is sent as "cats" while the
        // input field keeps its own text.
        val trimmed = uiState.keyword
            .orEmpty()
            .trim()

        setState(
            uiState.copy(
                results = emptyList(),
                total = 0,
                loading = true,
                refreshing = false,
                submittedKeyword = trimmed,
                page = 1,
                hasMore = false,
                loadingMore = false,
                moreError = null,
                error = null
            )
        )

        searchJob = viewModelScope.launch {
            loadResults(
                keepExisting = false,
                loadCategories = reloadCategories
            )
        }
    }

    // Loads the first page; categories are fetched in parallel only when requested.
    private suspend fun loadResults(keepExisting: Boolean, loadCategories: Boolean = false) {
        coroutineScope {
            // Categories run as a separate async call, so their latency overlaps the page request
            // and a category failure never fails the page.
            val categoryJob = if (loadCategories) async { ApiCall { container.bannerRepository.getReadingCategories() } } else null
            // A blank submitted keyword becomes null, so an empty search asks for unfiltered
            // results rather than q = "".
            val keyword = uiState.submittedKeyword
                .orEmpty()
                .takeIf { it.isNotEmpty() }
            val categoryId = uiState.categoryId
            val pageResult = ApiCall {
                container.bannerRepository.fetchReadingPage(
                    pageSize = 20,
                    q = keyword,
                    categoryId = categoryId
                )
            }
            val categories = when (val categoryResult = categoryJob?.await()) {
                is LoadResult.Success -> categoryResult.value
                else -> null
            }
            // State is read again after both calls finish, so changes made while they ran, such as
            // a typed keyword, are kept.
            val prev = uiState
            when (val result = pageResult) {
                is LoadResult.Success -> {
                    setState(
                        prev.copy(
                            snapshotAt = result.value.snapshotAt,
                            categories = categories ?: prev.categories,
                            results = result.value.items,
                            total = result.value.total,
                            loading = false,
                            refreshing = false,
                            page = result.value.page,
                            hasMore = result.value.hasMorePages,
                            error = null
                        )
                    )
                }
                is LoadResult.Failure -> {
                    setState(
                        prev.copy(
                            categories = categories ?: prev.categories,
                            results = if (keepExisting) prev.results else emptyList(),
                            loading = false,
                            refreshing = false,
                            error = if (keepExisting && prev.results.isNotEmpty()) {
                                prev.error
                            } else {
                                ErrorMessages.format(result.error)
                            }
                        )
                    )
                }
            }

        }
    }

    fun loadMore() {
        // An active first load or refresh blocks paging, so two requests never write page state at
        // once.
        if (searchJob?.isActive == true) return
        val prev = uiState
        // hasMore is false after any restart until page 1 succeeds, so paging cannot start from a
        // stale page number.
        if (prev.loading || !prev.hasMore) return
        val keyword = prev.submittedKeyword.orEmpty()
        val categoryId = prev.categoryId
        // The next page number is sent as the page; after page 1 this sends page = 2.
        val nextPage = prev.page + 1

        setState(
            prev.copy(
                loadingMore = true,
                moreError = null
            )
        )

        searchJob = viewModelScope.launch {
            val keywordValue = keyword.takeIf { it.isNotBlank() }
            when (
                val result = ApiCall {
                    container.bannerRepository.fetchReadingPage(
                        page = nextPage,
                        pageSize = 20,
                        q = keywordValue,
                        categoryId = categoryId,
                        snapshotAt = uiState.snapshotAt
                    )
                }
            ) {
                is LoadResult.Success -> {
                    // Pages can overlap; distinctBy keeps the first copy of each id, so an item
                    // already on screen keeps its position.
                    val merged = (uiState.results + result.value.items)
                        .distinctBy { it.id }
                    setState(
                        uiState.copy(
                            results = merged,
                            total = result.value.total,
                            page = result.value.page,
                            hasMore = result.value.hasMorePages,
                            loadingMore = false
                        )
                    )
                }
                is LoadResult.Failure -> {
                    // A failed page only sets moreError; the results and page number stay as they
                    // were, so the same page is requested on retry.
                    setState(
                        uiState.copy(
                            loadingMore = false,
                            moreError = ErrorMessages.format(result.error)
                        )
                    )
                }
            }

        }
    }

    fun refresh() {
        if (searchJob?.isActive == true) return
        // Refresh keeps results and loading untouched, so the list stays on screen while
        // refreshing is true.
        setState(uiState.copy(refreshing = true, moreError = null))
        searchJob = viewModelScope.launch {
            loadResults(keepExisting = true)
        }
    }

    fun reload() {
        restartSearch(reloadCategories = false)
    }

    fun updateQuery(categoryId: String?) {
        // Choosing the category already selected does nothing, which avoids cancelling and
        // repeating an identical search.
        if (uiState.categoryId == categoryId) return
        setState(uiState.copy(categoryId = categoryId))
        restartSearch(reloadCategories = false)
    }

    fun setQuery(keyword: String) {
        setState(
            uiState.copy(
                keyword = keyword.take(64)
            )
        )
    }

    fun submitSearch(keyword: String) {
        val next = keyword.trim().take(64)
        val store = container.sessionStore
        // The store is asked for its list again right after adding, so the history shows whatever
        // order and limits the store keeps.
        store.addRecentSearch(next)
        setState(
            uiState.copy(
                keyword = next,
                history = store.recentSearches()
            )
        )
        // reload trims the keyword again and starts page 1 without refetching categories.
        reload()
    }

    private fun setState(newState: SearchState) {
        // This is the only write to the observed state, so each call triggers a single
        // recomposition of readers of uiState.
        state.value = newState
    }
}
