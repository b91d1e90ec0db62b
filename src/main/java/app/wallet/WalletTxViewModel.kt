/*
 * Loads a filtered, paged transaction list and the wallet balance into one Compose state. init
 * observes the shared summary for balance updates and loads the first filter. loadPage fetches
 * page 1 and falls back to the unfiltered first page when the result doesn't match the filter,
 * while loadMore appends later pages. All fetches share one tracked job, and every update copies
 * the latest state so that each writer changes only its own fields.
 */
package app.wallet

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.ContributionRecordMapper
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WalletTxViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Compose state, so composables reading getState() recompose on each setState.
     */
    private val state = mutableStateOf(WalletTxState())
    fun getState(): WalletTxState = state.value

    fun setState(value: WalletTxState) {
        state.value = value
    }

    /**
     * The in-flight fetch: loadPage cancels it, and loadMore won't start while it runs.
     */
    private var job: Job? = null

    init {
        container.checkInService.observeSummary(viewModelScope) { summary ->
            setState(getState().copy(balance = summary.balance))
        }
        selectFilter(0)
    }

    fun selectFilter(index: Int) {
        loadPage(index, reset = false)
    }

    fun loadMore() {
        // This also blocks while a first-page load is still running, since that job is active.
        if (!getState().hasMore || job?.isActive == true || getState().loadingMore) return
        val reason = FILTERS[getState().filterIndex].reason
        // With page 2 stored, this requests page 3.
        val pageToLoad = getState().page + 1
        setState(getState().copy(loadingMore = true, pageError = null))
        job = viewModelScope.launch {
            // On failure only pageError is set, and items and page are unchanged, so the next
            // loadMore retries the same page.
            when (val result = container.checkInService.fetchTransactions(page = pageToLoad, reason = reason)) {
                is LoadResult.Success -> {
                    val nextPage = result.data
                    // The page no longer matches the selected filter: reload from the default filter.
                    if (!nextPage.matchesFilter(reason)) {
                        // Restarting cancels and replaces this job, and the return keeps the
                        // mismatched page out of the list.
                        selectFilter(0)
                        return@launch
                    }
                    val nextItems =
                        ContributionRecordMapper.mergeDistinct(
                            current = getState().items,
                            next = nextPage.items
                        ) { it.id }
                    // page and hasMore come from the response, not from pageToLoad.
                    setState(
                        getState().copy(
                            filterKeys = nextPage.filterKeys,
                            items = nextItems,
                            total = nextPage.total,
                            page = nextPage.page,
                            hasMore = nextPage.hasMorePages,
                            loadingMore = false
                        )
                    )
                }

                is LoadResult.Failure ->
                    setState(
                        getState().copy(
                            loadingMore = false,
                            pageError = ErrorMessages.describe(result.error)
                        )
                    )
            }
        }
    }

    fun loadPage(index: Int, reset: Boolean) {
        job?.cancel()
        // Caps the index, so 7 with four filters becomes 3.
        val safeIndex = index.coerceAtMost(FILTERS.lastIndex)
        val filter = FILTERS[safeIndex]
        // With reset, items, total and hasMore stay visible under refreshing; without it they are
        // cleared and loading shows.
        setState(
            getState().copy(
                loading = !reset,
                refreshing = reset,
                items = if (reset) getState().items else emptyList(),
                total = if (reset) getState().total else 0,
                filterIndex = safeIndex,
                hasMore = if (reset) getState().hasMore else false,
                loadingMore = false,
                error = null,
                pageError = null
            )
        )
        job =
            viewModelScope.launch {
                (container.checkInService.fetchSummary() as? LoadResult.Success)?.let {
                    // A failed summary fetch is ignored, and the last known balance is kept.
                    setState(getState().copy(balance = it.data.balance))
                }
                var activeFilterIndex = safeIndex
                var txResult = container.checkInService.fetchTransactions(page = 1, reason = filter.reason)
                // The result does not match the requested filter: fall back to the unfiltered first page.
                if (txResult is LoadResult.Success && !(txResult.data.matchesFilter(filter.reason))) {
                    txResult = container.checkInService.fetchTransactions(page = 1)
                    if (txResult is LoadResult.Success) {
                        // If the fallback fails, filterIndex stays at safeIndex and the Failure
                        // branch shows the error.
                        activeFilterIndex = 0
                    }
                }
                when (txResult) {
                    is LoadResult.Success -> {
                        val firstPage = txResult.data
                        // Replaces the list rather than merging it, and records the filter
                        // actually served.
                        setState(
                            getState().copy(
                                filterKeys = firstPage.filterKeys,
                                loading = false,
                                refreshing = false,
                                items = firstPage.items,
                                total = firstPage.total,
                                filterIndex = activeFilterIndex,
                                page = firstPage.page,
                                hasMore = firstPage.hasMorePages
                            )
                        )
                    }

                    is LoadResult.Failure ->
                        setState(
                            getState().copy(
                                loading = false,
                                refreshing = false,
                                error = ErrorMessages.describe(txResult.error)
                            )
                        )
                }
            }
    }

    fun refresh() {
        // Ignored while any load runs, so a refresh doesn't start over another load.
        if (!getState().loading && !getState().refreshing && !getState().loadingMore) {
            loadPage(getState().filterIndex, reset = true)
        }
    }

    fun onFilterSelected(index: Int) {
        // Reselecting the current filter does nothing, instead of clearing and reloading the list.
        if (index != getState().filterIndex) {
            selectFilter(index)
        }
    }
}
