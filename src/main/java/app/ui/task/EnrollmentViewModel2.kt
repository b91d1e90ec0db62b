/*
 * Keeps the enrollment list screen's state in a Compose-observed field and updates it from
 * repository calls run on viewModelScope. reload and the refresh variants run loadStatus as the
 * single tracked refreshJob, loadPages appends the next page, and submit abandons an enrollment
 * and then reloads if that succeeds. requestVersion is shared by these paths: each load records it
 * and drops its result if a newer request has bumped it since. Before being stored, items in a
 * review status are swapped for a fresh per-item fetch.
 */
package app.ui.task

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.data.AppContainer
import app.data.PageMerger
import app.data.Result
import app.error.ErrorMapper
import app.model.PageItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class EnrollmentViewModel2(private val container: AppContainer) : ViewModel() {
    var state by mutableStateOf(EnrollmentUiState())
        private set
    private var refreshJob: Job? = null
    // Bumped for every new request so that responses of superseded requests are dropped.
    private var requestVersion = 0

    /**
     * Starts one async per page inside coroutineScope, so the lookups run concurrently and finish
     * or cancel together, and awaitAll keeps the input order. A non-Success lookup keeps the
     * original item, so the output always has the same size as the input.
     */
    suspend fun fetchPages(pages: List<PageItem>): List<PageItem> = coroutineScope {
        pages.map { page ->
            async {
                if (page.status in REVIEW_STATES) {
                    (container.enrollmentRepository().getExecution(page.title) as? Result.Success)?.value
                        ?: page
                } else page
            }
        }.awaitAll()
    }

    /**
     * Initializers and init run in source order, so state, refreshJob and requestVersion are
     * already set when this first load starts.
     */
    init { reload() }

    fun refreshStatus() = refresh(showLoading = true)
    fun refreshSilently() = refresh(showLoading = false)

    fun setEnrollmentId(value: String) {
        // Ignored while submitting, so the id of an in-flight abandon call can't be replaced.
        if (state.submitting) return
        state = state.copy(enrollmentId = value, message = null)
    }

    fun dismissResult() {
        state = state.copy(enrollmentId = null)
    }

    fun submit(enrollmentId: String) {
        // submitting guards against a double submit and is cleared in the same copy that clears
        // enrollmentId.
        if (state.submitting) return
        state = state.copy(submitting = true)
        viewModelScope.launch {
            val result = container.enrollmentRepository().abandon(enrollmentId)
            state = state.copy(
                enrollmentId = null,
                submitting = false,
                message = when (result) {
                    is Result.Success -> "已放弃本次参与并释放名额，同一批次不可重新领取"
                    is Result.Failure -> ErrorMapper.toMessage(result.exception)
                },
            )
            if (result is Result.Success) reload()
        }
    }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    fun selectPage(value: Int) {
        if (value == state.page) return
        // The bump makes any in-flight loadPages result stale. Resetting hasMore blocks loadPages
        // until loadStatus sets it again.
        requestVersion += 1
        state = state.copy(page = value, pageError = null, hasMore = false, canLoad = false)
        reload()
    }

    fun reload() {
        // Unlike refresh, this cancels a running load instead of skipping, so the newest call
        // wins.
        refreshJob?.cancel()
        state = state.copy(error = null, pageError = null)
        refreshJob = viewModelScope.launch { loadStatus() }
    }

    private fun refresh(showLoading: Boolean) {
        // Skips while a load is active or busy; showLoading only decides the refreshing flag.
        if (refreshJob?.isActive == true || state.busy) return
        state = state.copy(refreshing = showLoading, pageError = null)
        refreshJob = viewModelScope.launch { loadStatus() }
    }

    fun loadPages() {
        // canLoad marks a page fetch in flight: it is set here and cleared when the append or
        // failure is recorded.
        if (refreshJob?.isActive == true || !state.hasMore || state.busy || state.canLoad) return
        state = state.copy(canLoad = true, pageError = null)
        viewModelScope.launch {
            // Requests one past the stored offset, e.g. offset 3 asks for 4. Page, version and
            // filter are captured so later checks can spot a changed selection.
            val offset = state.offset + 1; val page = state.page; val version = requestVersion; val filter = filterNameAt(page)
            val result = container.enrollmentRepository().listExecutions(offset, filter = filter)
            if (page != state.page) return@launch
            when (result) {
                is Result.Success -> {
                    val next = result.value
                    if (!next.matches(filter)) return@launch selectPage(0)
                    val items = fetchPages(next.items)
                    // Checked again after fetchPages suspends. canLoad is cleared only when the
                    // page is unchanged, because selectPage already cleared it otherwise.
                    if (version != requestVersion || page != state.page) {
                        if (page == state.page) state = state.copy(canLoad = false)
                        return@launch
                    }
                    state = state.copy(
                        items = PageMerger.mergeBy(state.items, items) { it.title },
                        title = next.title, hasMore = next.hasMore,
                        offset = next.offset, canLoad = false,
                    )
                }
                is Result.Failure -> {
                    state = state.copy(pageError = ErrorMapper.toMessage(result.exception), canLoad = false)
                }
            }
        }
    }

    private suspend fun loadStatus() {
        // The pre-increment gives this load its own version, and any later bump makes it stale.
        val version = ++requestVersion
        var result = container.enrollmentRepository().listExecutions(filter = filterNameAt(state.page))
        // The answer does not match the selected filter: fall back to the unfiltered list on the first page.
        if (result is Result.Success && !result.value.matches(filterNameAt(state.page))) {
            // The page resets to 0 only if the fallback call succeeds.
            result = container.enrollmentRepository().listExecutions().also { if (it is Result.Success) state = state.copy(page = 0) }
        }
        if (version != requestVersion) return
        when (result) {
            is Result.Success -> {
                val next = result.value
                val items = fetchPages(next.items)
                if (version != requestVersion) return
                state = state.copy(
                    items = items, title = next.title, hasMore = next.hasMore,
                    offset = next.offset, busy = false, refreshing = false, error = null,
                )
            }
            is Result.Failure -> state = state.copy(
                busy = false, refreshing = false,
                error = if (state.items.isEmpty()) ErrorMapper.toMessage(result.exception) else state.error,
                message = if (state.items.isEmpty()) state.message else ErrorMapper.toMessage(result.exception),
            )
        }
    }

    private companion object {
        /**
         * fetchPages fetches again only items whose status is in this set.
         */
        val REVIEW_STATES = setOf("SUBMITTED", "APPROVED", "REJECTED")
    }
}
