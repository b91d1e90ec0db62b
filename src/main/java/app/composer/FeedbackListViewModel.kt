/*
 * Keeps a paged list of feedback entries, filtered by one of four statuses, in a single Compose
 * state object that every method replaces with a copy. Tab switches, reloads, pull-to-refresh and
 * load-more each start at most one coroutine tracked in loadJob. All of them go through loadPage,
 * which queries the exchange service and writes the page or its error fields back into state. A
 * tab switch cancels whatever is running; the other actions are ignored while a load is active.
 */
package app.composer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.ContributionRecordMapper
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FeedbackListViewModel(
    private val container: AppContainer
) : ViewModel() {

    var state by mutableStateOf(FeedbackUiState())
        private set

    private var loadJob: Job? = null

    init {
        // Loads the first page of the first status option as soon as the model is created.
        refreshPage(0)
    }

    fun resetState() {
        state = state.copy(notice = null)
    }

    fun selectPage(index: Int) {
        if (index == state.statusIndex) return
        refreshPage(index)
    }

    fun reload() {
        // Ignored while any load is running, so repeated taps never start overlapping requests.
        if (loadJob != null && loadJob!!.isActive) return
        loadJob = viewModelScope.launch { loadPage(state.statusIndex, 1) }
    }

    fun refreshList() {
        if (loadJob != null && loadJob!!.isActive) return
        state = state.copy(isRefreshing = true, errorMessage = null, loadMoreError = null)
        loadJob = viewModelScope.launch { loadPage(state.statusIndex, 1) }
    }

    fun loadMore() {
        if (!state.hasMore || (loadJob != null && loadJob!!.isActive)) return
        if (state.isLoading || state.isLoadingMore) return
        state = state.copy(isLoadingMore = true, loadMoreError = null)
        loadJob = viewModelScope.launch {
            loadPage(state.statusIndex, state.page + 1, append = true)
        }
    }

    private fun refreshPage(index: Int) {
        // Cancels the in-flight load so that a late response for the old status cannot overwrite
        // the new one.
        loadJob?.cancel()
        state = state.copy(
            statusIndex = index,
            items = emptyList(),
            isLoading = true,
            hasMore = false,
            isLoadingMore = false,
            isRefreshing = false,
            errorMessage = null,
            loadMoreError = null
        )
        loadJob = viewModelScope.launch { loadPage(index, 1, clearItems = true) }
    }

    private suspend fun loadPage(
        index: Int,
        pageNum: Int,
        append: Boolean = false,
        clearItems: Boolean = false
    ) {
        val key = STATUS_OPTIONS[index].first
        val client = container.exchangeService
        val registered = client.listFeedbacks(key, pageNum)
        var resolvedIndex = index
        // A successful filtered page that fails matchesFilter is replaced by the unfiltered first
        // page, and if that succeeds the selection moves to index 0. For example, loading page 3
        // of "REPLIED" then leaves page 1 of all entries.
        val result = if (registered is LoadResult.Success && !registered.value.matchesFilter(key)) {
            // The page does not match the requested status: fall back to the unfiltered first page.
            val fallback = client.listFeedbacks(null, 1)
            if (fallback is LoadResult.Success) {
                resolvedIndex = 0
            }
            fallback
        } else {
            registered
        }
        when (result) {
            is LoadResult.Success -> {
                state = state.copy(
                    items = if (append && resolvedIndex == index) {
                        ContributionRecordMapper.mergeItems(state.items, result.value.items) { it.id }
                    } else {
                        result.value.items
                    },
                    registeredFilters = result.value.registeredFilters,
                    page = result.value.page,
                    hasMore = result.value.hasMorePages,
                    statusIndex = resolvedIndex,
                    isLoading = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    errorMessage = null,
                    loadMoreError = null
                )
            }
            is LoadResult.Failure -> {
                val message = ErrorMessages.format(result.error)
                state = state.copy(
                    items = if (clearItems) emptyList() else state.items,
                    isLoading = false,
                    isLoadingMore = false,
                    isRefreshing = false,
                    errorMessage = if (!clearItems && state.items.isNotEmpty()) state.errorMessage else message,
                    loadMoreError = if (append) message else null,
                    notice = if (!append && state.items.isNotEmpty()) message else state.notice
                )
            }
        }
    }

    /** The adapter's names: a pull or a stale resume reloads, retry reloads, a tab, the notice shown. */
    fun reloadFeed() = refreshList()
    fun refresh() = reload()
    fun selectFilter(index: Int) = selectPage(index)
    fun consumeMessage() = resetState()

    companion object {
        /**
         * A status's position in this list is its statusIndex; the null key of the first entry
         * requests no filter.
         */
        val STATUS_OPTIONS: List<Pair<String?, String>> = listOf(
            null to "全部",
            "PENDING" to "待处理",
            "REPLIED" to "已回复",
            "CLOSED" to "已关闭"
        )
    }
}
