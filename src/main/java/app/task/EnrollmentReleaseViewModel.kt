/*
 * Drives a screen that lists enrollment items page by page and lets the user release one
 * enrollment. All work runs in viewModelScope and writes a single Compose-observed ReleaseState.
 * Full loads, started by init, setPage, refresh or a successful release, go through resolveState,
 * while loadMore appends further server pages to the list. A requestGeneration counter is bumped
 * for each new load so that results arriving after a newer request has started are dropped instead
 * of overwriting fresher state. Items with a result status are re-fetched for their details before
 * they are stored.
 */
package app.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.TaskProgress
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.ContributionRecordMapper
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class EnrollmentReleaseViewModel(
    private val container: AppContainer
) : ViewModel() {
    var state by mutableStateOf(ReleaseState())
        private set

    private var loadJob: Job? = null
    /**
     * Compared with a captured copy after each suspension; a mismatch means a newer load began and
     * the result in hand is stale.
     */
    private var requestGeneration = 0

    init {
        restartLoad()
    }

    fun setEnrollmentId(enrollmentId: String) {
        // Ignored while a release is in flight, so the id being submitted cannot change underneath
        // it.
        if (state.releasing) return
        state = state.copy(enrollmentId = enrollmentId, dialogMessage = null)
    }

    fun setPage(value: Int) {
        if (value == state.page) return
        // Invalidates any in-flight load or loadMore before switching pages, so their late results
        // are discarded.
        requestGeneration++
        state = state.copy(
            page = value,
            hasMore = false,
            loadingMore = false,
            notice = null
        )
        restartLoad()
    }

    fun refresh() {

        refreshState(showLoading = true)
    }

    fun refreshSilently() {

        refreshState(showLoading = false)
    }

    fun restartLoad() {
        // Cancels rather than waits, so only one load started here runs at a time; notice and
        // fatalError are cleared so old errors do not linger during the new load.
        loadJob?.cancel()
        state = state.copy(notice = null, fatalError = null)
        loadJob = viewModelScope.launch { resolveState() }
    }

    private fun refreshState(showLoading: Boolean) {
        // Unlike restartLoad, this never interrupts an active load, so a refresh requested during
        // loading is simply ignored.
        if (loadJob?.isActive == true || state.loading) return
        state = state.copy(loading = showLoading, notice = null)
        loadJob = viewModelScope.launch { resolveState() }
    }

    private suspend fun resolveState() {
        // Pre-increment makes this call own the new generation: a counter at 3 becomes 4, and any
        // earlier call still holding 3 bails out.
        val generation = ++requestGeneration
        var result = container.taskClient.listExecutions(status = AdLoader.toQueryString(state.page))
        // The server no longer accepts the selected filter: fall back to the unfiltered list.
        if (result is LoadResult.Success && !result.value.matchesFilter(AdLoader.toQueryString(state.page))) {
            result = container.taskClient.listExecutions()
            if (result is LoadResult.Success) {
                state = state.copy(page = 0)
            }
        }
        if (generation != requestGeneration) return
        // With no items on screen the error replaces the content as fatalError; with items already
        // shown it appears as a dialog and the list stays.
        if (result is LoadResult.Failure) {
            val error = ErrorMessages.format(result.error)
            state = state.copy(
                initialLoading = false,
                loading = false,
                fatalError = if (state.items.isEmpty()) error else state.fatalError,
                dialogMessage = if (state.items.isEmpty()) state.dialogMessage else error
            )
            return
        }
        val page = (result as LoadResult.Success).value
        val items = loadItemDetails(page.items)
        // Checked again because loadItemDetails suspends, and another load may have started in the
        // meantime.
        if (generation != requestGeneration) return
        state = state.copy(
            filterKeys = page.filterKeys,
            initialLoading = false,
            loading = false,
            items = items,
            serverPage = page.page,
            hasMore = page.hasMorePages,
            fatalError = null
        )
    }

    fun loadMore() {
        if (loadJob?.isActive == true || !state.hasMore || state.loading || state.loadingMore) return
        state = state.copy(loadingMore = true, notice = null)
        viewModelScope.launch {
            // serverPage is the last page the server returned, so after page 2 the next request is
            // for page 3.
            val nextPage = state.serverPage + 1
            val requestedPage = state.page
            val generation = requestGeneration
            val result = container.taskClient.listExecutions(
                page = nextPage,
                status = AdLoader.toQueryString(requestedPage)
            )
            // Drops the result if the user switched pages while the request was out.
            if (requestedPage != state.page) return@launch
            if (result is LoadResult.Failure) {
                state = state.copy(loadingMore = false, notice = ErrorMessages.format(result.error))
                return@launch
            }
            val page = (result as LoadResult.Success).value
            if (!page.matchesFilter(AdLoader.toQueryString(requestedPage))) {
                // Falls back to page 0 through setPage, which bumps the generation and reloads
                // from scratch.
                setPage(0)
                return@launch
            }
            val loaded = loadItemDetails(page.items)
            if (requestedPage != state.page) return@launch
            if (generation != requestGeneration) {
                state = state.copy(loadingMore = false)
                return@launch
            }
            // The id selector gives ContributionRecordMapper.merge the key it uses to combine the
            // existing items with the newly loaded ones.
            state = state.copy(
                filterKeys = page.filterKeys,
                items = ContributionRecordMapper.merge(state.items, loaded) { it.id },
                serverPage = page.page,
                hasMore = page.hasMorePages,
                loadingMore = false
            )
        }
    }

    fun releaseEnrollment(enrollmentId: String) {
        if (state.releasing) return
        state = state.copy(releasing = true)
        viewModelScope.launch {
            val result = container.taskClient.abandon(enrollmentId)
            state = state.copy(
                releasing = false,
                enrollmentId = null,
                dialogMessage = when (result) {
                    is LoadResult.Success -> "\u5df2\u653e\u5f03\u672c\u6b21\u53c2\u4e0e\u5e76\u91ca\u653e\u540d\u989d\uff0c\u540c\u4e00\u6279\u6b21\u4e0d\u53ef\u91cd\u65b0\u9886\u53d6"
                    is LoadResult.Failure -> ErrorMessages.format(result.error)
                }
            )
            // Only a successful release reloads the list; a failure keeps the current items and
            // shows the error in the dialog.
            if (result is LoadResult.Success) {
                restartLoad()
            }
        }
    }

    fun dismissDialog() {
        state = state.copy(dialogMessage = null)
    }

    fun clearEnrollmentId() {
        state = state.copy(enrollmentId = null)
    }

    // Items with a result status are re-fetched in parallel for their details; others are kept as they are.
    private suspend fun loadItemDetails(items: List<TaskProgress>): List<TaskProgress> = coroutineScope {
        // Each item gets its own async call, so the fetches run concurrently; awaitAll returns
        // results in input order, and a failed fetch keeps the original item.
        items.map { item ->
            async {
                if (item.status !in RESULT_STATUSES) item
                else (container.taskClient.getExecution(item.id) as? LoadResult.Success)?.value ?: item
            }
        }.awaitAll()
    }

    private companion object {
        /**
         * Items whose status is in this set are the ones re-fetched for details.
         */
        val RESULT_STATUSES = setOf("SUBMITTED", "APPROVED", "REJECTED")
    }
}
