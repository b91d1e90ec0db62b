/*
 * Loads favorites page by page into Compose-observed state, replacing the list on refresh and
 * appending on loadMore. Both entry points go through loadFavorites, which cancels the previous
 * request before starting a new one. The loader's result sets the entries and paging fields, and a
 * failure becomes error for a full load or moreError for an append.
 */
package app.ui.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ReadingFavoritesViewModel(private val container: AppServices) : ViewModel() {
    var state by mutableStateOf(ReadingFavoritesState())
        private set
    /**
     * Most recent fetch; it is cancelled before every new load, including a refresh that
     * interrupts an append.
     */
    private var job: Job? = null

    fun loadMore() {
        // Appends only when no load of any kind is running and the last response reported more
        // pages; refresh has no such guard.
        if (state.loading || state.refreshing || state.loadingMore || !state.hasMore) return
        loadFavorites(append = true)
    }

    fun refresh() {
        loadFavorites(append = false)
    }

    private fun loadFavorites(append: Boolean) {
        job?.cancel()
        // An append asks for the page after the last loaded one, e.g. page 2 loaded gives request
        // 3; a refresh restarts at 1.
        val requestPage = if (append) state.page + 1 else 1
        // The full loading flag is set only when the list is empty; otherwise refreshing keeps the
        // current entries visible.
        state = state.copy(
            loading = !append && state.entries.isEmpty(),
            refreshing = !append && state.entries.isNotEmpty(),
            loadingMore = append,
            error = null,
            moreError = null,
        )
        job = viewModelScope.launch {
            when (val result = container.userDataLoader.fetchFavorites(requestPage)) {
                is LoadResult.Success -> {
                    // The page comes from the response rather than requestPage.
                    val base = if (append) state.entries + result.data.items else result.data.items
                    state = state.copy(
                        // Pages may overlap; keep the first entry for each id.
                        entries = base.distinctBy { it.id },
                        loading = false,
                        refreshing = false,
                        page = result.data.page,
                        hasMore = result.data.hasMorePages,
                        loadingMore = false,
                    )
                }
                is LoadResult.Failure -> {
                    // A failed append keeps entries, page and hasMore, so the next loadMore
                    // requests the same page again.
                    state = state.copy(
                        loading = false,
                        refreshing = false,
                        loadingMore = false,
                        error = if (append) null else ErrorMessages.TextFormat.format(result.error),
                        moreError = if (append) ErrorMessages.TextFormat.format(result.error) else null,
                    )
                }
            }
        }
    }
}
