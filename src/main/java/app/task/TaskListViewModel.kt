/*
 * Keeps a Compose-observable state for a paged list of available tasks, together with a check-in
 * summary and counts of the user's own and submitted tasks. Init, refresh and pullToRefresh load
 * page one through fetchAvailable. Prefetch appends the following page, search replaces the list
 * with a filtered first page, and loadNextPage re-fetches every page loaded so far. A shared
 * requestId counter works as a generation token: each operation captures it and drops its results
 * if a newer operation has bumped it. The inFlight flag keeps prefetch and loadNextPage from
 * starting while a loadNextPage run is active.
 */
package app.task

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.BannerTarget
import app.model.BrandStyle
import app.model.ReadMode
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * uiConfig is a function, not a value, so the sort key and page size are read from the current
 * style on every request.
 */
class TaskListViewModel(
    private val container: AppContainer,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {

    companion object

    /**
     * Backed by mutableStateOf so Compose readers of state recompose. Every update replaces the
     * whole TaskListState with a copy of the current one.
     */
    private val _state = mutableStateOf(TaskListState())
    val state: TaskListState
        get() = _state.value

    /**
     * True only while a loadNextPage coroutine runs. It is cleared in that coroutine's finally
     * block.
     */
    private var inFlight = false
    /**
     * refresh, pullToRefresh, search and loadNextPage increment this, while prefetch and
     * fetchAvailable only read it. For example, a search moving it from 4 to 5 makes a prefetch
     * that captured 4 discard its page.
     */
    private var requestId = 0

    init {
        // The subscription lives as long as viewModelScope, and its updates bypass requestId, so
        // they are never discarded as stale.
        container.checkInService.observeSummary(viewModelScope) { summary ->
            _state.value = state.copy(checkInSummary = summary, hasCheckInLoaded = true)
        }
        // Loading starts at construction, after the observer is registered.
        refresh()
    }

    fun refresh() {
        // Bumping the counter first makes any fetch that captured an older value drop its results.
        requestId += 1
        _state.value = state.copy(assignmentError = null, isPrefetchingMore = false)
        viewModelScope.launch {
            // fetchAvailable captures requestId itself when it starts running.
            fetchAvailable(page = 1)
        }
    }

    fun reset() {
        // Clears only refreshError. assignmentError and prefetchError are left as they are.
        _state.value = state.copy(refreshError = null)
    }

    fun prefetch() {
        // Because isPrefetchingMore is set synchronously just below, a second call made before the
        // response arrives returns here instead of requesting the same page twice.
        if (inFlight || !state.featureFlags.isEnabled(BannerTarget.Task) || !state.hasMorePages || state.isLoading || state.isRefreshing || state.isPrefetchingMore) {
            return
        }

        _state.value = state.copy(isPrefetchingMore = true, prefetchError = null)
        // Captured before launching, so a refresh, search or reload that starts before the
        // response arrives causes the page to be dropped.
        val snapshot = requestId
        viewModelScope.launch {
            // Derived from the state when the coroutine starts: with page 2 loaded, page 3 is
            // requested.
            val nextPage = state.page + 1
            val result = container.taskClient.listTasks(
                scope = "available",
                page = nextPage,
                sort = uiConfig().getPageMetaFor(ReadMode.Task).sort,
                taskType = state.searchQuery,
                pageSize = uiConfig().getPageMetaFor(ReadMode.Task).pageSize,
            )
            when (result) {
                is LoadResult.Success -> {
                    if (snapshot != requestId) return@launch
                    val updated = result.value
                    // page and hasMorePages are taken from the response, so the next prefetch asks
                    // for the page after the one the server reports.
                    _state.value = state.copy(
                        items = (state.items + updated.items).distinctBy { it.id },
                        page = updated.page,
                        hasMorePages = updated.hasMorePages,
                        isPrefetchingMore = false,
                    )
                }
                is LoadResult.Failure -> {
                    if (snapshot != requestId) return@launch
                    // items and page stay unchanged on failure, so the next prefetch asks for the
                    // same page again.
                    _state.value = state.copy(
                        isPrefetchingMore = false,
                        prefetchError = ErrorMessages.format(result.exception),
                    )
                }
            }
        }
    }

    fun pullToRefresh() {
        // Unlike refresh, this sets isRefreshing, which fetchAvailable clears in every result
        // branch.
        if (state.isRefreshing) return
        requestId += 1
        _state.value = state.copy(
            isRefreshing = true,
            isPrefetchingMore = false,
            prefetchError = null,
            assignmentError = null,
        )
        viewModelScope.launch {
            fetchAvailable(page = 1)
        }
    }

    fun search(query: String) {
        // Repeating the current query sends no request and leaves any error in place.
        if (state.searchQuery == query) return
        val snapshot = requestId + 1
        requestId = snapshot
        // A prefetch discarded by the new requestId returns without clearing isPrefetchingMore, so
        // it is cleared here.
        _state.value = state.copy(
            isLoading = true,
            searchQuery = query,
            isRefreshing = false,
            isPrefetchingMore = false,
            prefetchError = null,
            assignmentError = null,
        )
        viewModelScope.launch {
            // Only size, sort and query are passed; page is left to the fetchTasks default.
            val result = container.taskClient.listTasks(
                scope = "available",
                sort = uiConfig().getPageMetaFor(ReadMode.Task).sort,
                pageSize = uiConfig().getPageMetaFor(ReadMode.Task).pageSize,
                taskType = query,
            )
            when (result) {
                is LoadResult.Success -> {
                    if (snapshot != requestId) return@launch
                    val updated = result.value
                    _state.value = state.copy(
                        isLoading = false,
                        items = updated.items,
                        filters = updated.filters,
                        page = updated.page,
                        hasMorePages = updated.hasMorePages,
                    )
                }
                is LoadResult.Failure -> {
                    // On failure the list is emptied and paging is stopped, so prefetch cannot
                    // append pages to a list from a different query.
                    if (snapshot != requestId) return@launch
                    _state.value = state.copy(
                        isLoading = false,
                        items = emptyList(),
                        hasMorePages = false,
                        assignmentError = ErrorMessages.format(result.exception),
                    )
                }
            }
        }
    }

    // Reloads every page up to the current one in parallel, together with the check-in and counters.
    fun loadNextPage() {
        // Feature flags are not checked here because fresh flags are read inside the coroutine.
        if (inFlight || state.isLoading || state.isRefreshing || state.isPrefetchingMore) return
        inFlight = true
        // limit is the number of pages loaded so far. With page 3 loaded, pages 1, 2 and 3 are
        // requested concurrently.
        val limit = state.page
        val snapshot = requestId + 1
        requestId = snapshot
        viewModelScope.launch {
            try {
                // The profile sync runs to completion before the flags are read.
                container.sessionService.syncProfile()
                val featureFlags = container.tokenSource.currentFlags()
                // Every async below must finish before this block returns. An exception thrown by
                // one of them cancels the others and passes through the finally block.
                coroutineScope {
                    val checkInJob = async { container.checkInService.fetchSummary() }
                    val activeJob = async {
                        if (featureFlags.isEnabled(BannerTarget.Task)) {
                            container.taskClient.listExecutions(pageSize = 1)
                        } else {
                            null
                        }
                    }
                    val completedJob = async {
                        if (featureFlags.isEnabled(BannerTarget.Task)) {
                            container.taskClient.listExecutions(pageSize = 1, status = "SUBMITTED")
                        } else {
                            null
                        }
                    }
                    val pageFetches = if (featureFlags.isEnabled(BannerTarget.Task)) {
                        (1..limit).map { pageNumber ->
                            async {
                                container.taskClient.listTasks(
                                    scope = "available",
                                    page = pageNumber,
                                    sort = uiConfig().getPageMetaFor(ReadMode.Task).sort,
                                    taskType = state.searchQuery,
                                    pageSize = uiConfig().getPageMetaFor(ReadMode.Task).pageSize,
                                )
                            }
                        }
                    } else {
                        emptyList()
                    }

                    // Results are awaited in page order, so the first entry is page 1.
                    val pagesResult = pageFetches.map { it.await() }
                    val checkIn = checkInJob.await()
                    val active = activeJob.await()
                    val completed = completedJob.await()
                    // A prefetch does not bump requestId, so the page comparison catches a page
                    // appended while this run was waiting. A load or refresh that has started also
                    // wins.
                    if (snapshot != requestId || state.page != limit || state.isLoading || state.isRefreshing) {
                        return@coroutineScope
                    }

                    // Only the last page response is consulted for hasMorePages below.
                    val fetchedPage = (pagesResult.lastOrNull() as? LoadResult.Success)?.value
                    // The flag is sticky: once set, a later failed count fetch does not clear it.
                    val hasActiveChanged = active is LoadResult.Success || state.hasActiveLoaded
                    // A failed or skipped count fetch keeps the previous total.
                    val activeCount = (active as? LoadResult.Success)?.value?.total ?: state.activeAssignmentsCount
                    val completedCount = (completed as? LoadResult.Success)?.value?.total ?: state.completedAssignmentsCount
                    // If any page failed, the existing error is kept and no new message is built.
                    // If every page succeeded, the error is cleared.
                    val error = when {
                        pagesResult.any { it !is LoadResult.Success } -> state.assignmentError
                        else -> null
                    }
                    val checkInSummary = (checkIn as? LoadResult.Success)?.value ?: state.checkInSummary
                    val hasCheckInChanged = checkIn is LoadResult.Success || state.hasCheckInLoaded
                    // The reload is all-or-nothing: one failed page keeps the old list. Otherwise
                    // pages are concatenated in order and deduplicated by id, keeping the first
                    // occurrence, so an item that shifted from page 1 to page 2 appears once, at
                    // its page 1 position.
                    val items = when {
                        !featureFlags.isEnabled(BannerTarget.Task) -> emptyList()
                        pagesResult.any { it !is LoadResult.Success } -> state.items
                        else -> pagesResult.flatMap { (it as LoadResult.Success).value.items }.distinctBy { it.id }
                    }

                    _state.value = state.copy(
                        items = items,
                        featureFlags = featureFlags,
                        hasMorePages = featureFlags.isEnabled(BannerTarget.Task) && fetchedPage?.hasMorePages ?: state.hasMorePages,
                        checkInSummary = checkInSummary,
                        hasCheckInLoaded = hasCheckInChanged,
                        hasActiveLoaded = hasActiveChanged,
                        activeAssignmentsCount = activeCount,
                        completedAssignmentsCount = completedCount,
                        assignmentError = error,
                    )
                }
            } finally {
                // Runs on success, on a stale discard, on an exception and on cancellation alike.
                inFlight = false
            }
        }
    }

    /**
     * Called only with page 1 here. For page 1 it also loads the check-in summary, syncs the
     * profile and fetches both task counts before publishing the results.
     */
    private suspend fun fetchAvailable(page: Int): Unit = coroutineScope {
        val snapshot = requestId
        val joinJob = if (page == 1) {
            // Started before syncProfile so the check-in request overlaps with it.
            async { container.checkInService.fetchSummary() }
        } else {
            null
        }

        if (page == 1) {
            container.sessionService.syncProfile()
        }
        val activeJob = if (page == 1 && container.tokenSource.hasFeature(BannerTarget.Task)) {
            async { container.taskClient.listExecutions(pageSize = 1) }
        } else {
            null
        }
        // The completed count is requested only when the active count is, so both are either
        // fetched or skipped together.
        val completedJob = if (activeJob != null) {
            async { container.taskClient.listExecutions(pageSize = 1, status = "SUBMITTED") }
        } else {
            null
        }
        // The main list is fetched in this coroutine while the async jobs run alongside it.
        val fetchResult = if (container.tokenSource.hasFeature(BannerTarget.Task)) {
            container.taskClient.listTasks(
                scope = "available",
                page = page,
                sort = uiConfig().getPageMetaFor(ReadMode.Task).sort,
                taskType = state.searchQuery,
                pageSize = uiConfig().getPageMetaFor(ReadMode.Task).pageSize,
            )
        } else {
            null
        }
        val joinResult = joinJob?.await()
        val activeResult = activeJob?.await()
        val completedResult = completedJob?.await()

        // Checked after every await, so a stale call changes nothing, not even hasLoadedOnce.
        if (snapshot != requestId) return@coroutineScope
        // Set before the result branches, so hasLoadedOnce and the flags update even when the
        // fetch fails.
        _state.value = state.copy(
            hasLoadedOnce = true,
            featureFlags = container.tokenSource.currentFlags(),
        )

        val checkInSummary = (joinResult as? LoadResult.Success)?.value ?: state.checkInSummary
        val hasCheckInChanged = joinResult is LoadResult.Success || state.hasCheckInLoaded
        when (fetchResult) {
            // A null result means the task feature is off: the list is emptied and paging stops.
            null -> {
                _state.value = state.copy(
                    isLoading = false,
                    isRefreshing = false,
                    items = emptyList(),
                    hasMorePages = false,
                    checkInSummary = checkInSummary,
                    hasCheckInLoaded = hasCheckInChanged,
                )
            }
            is LoadResult.Success -> {
                val result = fetchResult.value
                _state.value = state.copy(
                    isLoading = false,
                    isRefreshing = false,
                    items = result.items,
                    filters = result.filters,
                    page = result.page,
                    hasMorePages = result.hasMorePages,
                    checkInSummary = checkInSummary,
                    hasCheckInLoaded = hasCheckInChanged,
                )
            }
            is LoadResult.Failure -> {
                // With no items on screen, the failure becomes assignmentError. With items
                // present, the list is kept and the message goes to refreshError. For example, a
                // failed pull-to-refresh over 20 items leaves the 20 items and sets refreshError.
                val error = if (state.items.isEmpty()) ErrorMessages.format(fetchResult.exception) else state.assignmentError
                val refreshError = if (state.items.isEmpty()) state.refreshError else ErrorMessages.format(fetchResult.exception)
                _state.value = state.copy(
                    isLoading = false,
                    isRefreshing = false,
                    checkInSummary = checkInSummary,
                    hasCheckInLoaded = hasCheckInChanged,
                    assignmentError = error,
                    refreshError = refreshError,
                )
            }
        }

        (completedResult as? LoadResult.Success)?.value?.let { result ->
            _state.value = state.copy(completedAssignmentsCount = result.total)
        }

        (activeResult as? LoadResult.Success)?.value?.let { result ->
            _state.value = state.copy(
                hasActiveLoaded = true,
                activeAssignmentsCount = result.total,
            )
        }
    }
}
