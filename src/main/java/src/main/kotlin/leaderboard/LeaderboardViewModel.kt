/*
 * Keeps leaderboard state in Compose state and loads pages through the sync store. Every load goes
 * through fetchPage, which cancels the previous job and applies a result only if it is still the
 * newest and the region is unchanged. Load-more continues the current snapshot's cursor and
 * appends items.
 */
package leaderboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.LeaderboardKind
import app.model.LeaderboardPeriod
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Holds the leaderboard state and loads its pages. */
class LeaderboardViewModel(private val container: AppContainer) : ViewModel() {
    private val stateHolder: MutableState<LeaderboardState> = mutableStateOf(LeaderboardState())
    val state: LeaderboardState get() = stateHolder.value

    private var refreshJob: Job? = null
    private var requestId = 0
    /**
     * Region the current state belongs to; it is compared with storage to detect a change.
     */
    private var region = container.storage.region

    init { onLocaleChanged() }

    /** Resets the state if the stored region changed, then reloads the first page. */
    fun onLocaleChanged() {
        if (region != container.storage.region) {
            region = container.storage.region
            setState(LeaderboardState())
        }
        fetchPage(loadMore = false)
    }

    /** Load the next snapshot page. */
    fun loadMoreIfNeeded() {
        val current = state
        if (!current.loading && !current.refreshing && !current.loadingMore &&
            current.data?.nextCursor != null) fetchPage(loadMore = true)
    }

    private fun fetchPage(loadMore: Boolean) {
        // Only one load runs at a time, so a refresh also abandons an in-flight load-more.
        refreshJob?.cancel()
        val id = ++requestId
        val regionAtStart = region
        // Captured before the flags change; the request and the merge both use this copy's kind,
        // period, cursor and items.
        val current = state
        setState(
            current.copy(
                loading = !loadMore && current.data == null,
                refreshing = !loadMore && current.data != null,
                loadingMore = loadMore,
                error = null,
                moreError = null,
            ),
        )
        refreshJob = viewModelScope.launch {
            val result = container.syncStore.getLeaderboard(
                kind = current.kind,
                period = current.period,
                snapshot = if (loadMore) current.data?.snapshot else null,
                cursor = if (loadMore) current.data?.nextCursor else null,
            )
            // Stale result: a newer fetch bumped requestId or the region changed meanwhile.
            if (id != requestId || regionAtStart != container.storage.region) return@launch
            when (result) {
                is LoadResult.Success -> {
                    val page = result.value
                    // Clearing data first makes the restarted load report loading rather than
                    // refreshing.
                    if (loadMore && (current.data?.snapshot != page.snapshot || current.data?.version != page.version)) {
                        // Old snapshot expired: drop it and restart fresh.
                        setState(state.copy(data = null))
                        onLocaleChanged(); return@launch
                    }
                    val merged = if (loadMore) page.copy(
                        items = (current.data!!.items + page.items).distinctBy { it.key },
                    ) else page
                    setState(
                        state.copy(
                            loading = false, refreshing = false, loadingMore = false,
                            denied = false, data = merged,
                        ),
                    )
                }
                is LoadResult.Failure -> {
                    // For load-more, code 30001 restarts from the first page instead of showing an
                    // error.
                    if (loadMore && result.error.code == 30001) { onLocaleChanged(); return@launch }
                    // Denied codes clear the data and put the message in error.
                    val denied = result.error.code in setOf(20003, 20006, 20000, 20010)
                    // A plain load-more failure keeps the data and reports only moreError; other
                    // failures report error.
                    setState(
                        state.copy(
                            loading = false, refreshing = false, loadingMore = false,
                            denied = denied,
                            data = if (denied) null else state.data,
                            error = if (loadMore && !denied) null else ErrorMessages.format(result.error),
                            moreError = if (!denied && loadMore) ErrorMessages.format(result.error) else null,
                        ),
                    )
                }
            }
        }
    }

    /** Switches to another kind or period and reloads. */
    fun setFilter(kind: LeaderboardKind = state.kind, period: LeaderboardPeriod = state.period) {
        // Re-selecting the current filter does nothing, so no reload happens.
        if (state.kind == kind && state.period == period) return
        // Fresh state drops the old filter's page and cursor, so the load starts with loading
        // true.
        setState(LeaderboardState(kind = kind, period = period))
        fetchPage(loadMore = false)
    }

    /** The screen's names: reload, the next page, another period. */
    fun refresh() = onLocaleChanged()
    fun more() = loadMoreIfNeeded()
    fun setFilter(tab: LeaderboardPeriod) = setFilter(period = tab)

    private fun setState(value: LeaderboardState) {
        stateHolder.value = value
    }
}
