/*
 * Loads leaderboard pages into Compose-observed state and appends further pages by cursor.
 * Reloads, load-more and filter changes all go through fetchPage, which cancels the running job
 * and bumps a generation counter so only the newest request writes state. A changed session
 * account resets state before the next fetch.
 */
package leaderboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.LeaderboardKind
import app.model.LeaderboardTab
import errors.ErrorMapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import core.AppContainer
import core.Result

class LeaderboardViewModel(private val container: AppContainer) : ViewModel() {
    var state by mutableStateOf(LeaderboardState())
        private set
    private var job: Job? = null
    /**
     * Bumped by every fetchPage; a result whose captured generation no longer matches is dropped.
     */
    private var loadGeneration = 0
    /**
     * Account the current state belongs to, checked on reload and when a result arrives.
     */
    private var currentAccountKey: String = container.session.accountKey

    init { reload() }

    fun loadMore() {
        val snapshot = state
        // Paging is skipped while any load runs or when there is no next cursor.
        if (snapshot.loading || snapshot.refreshing || snapshot.loadingMore || snapshot.data?.nextCursor == null) return
        fetchPage(more = true)
    }

    fun reload() {
        if (currentAccountKey != container.session.accountKey) {
            currentAccountKey = container.session.accountKey
            state = LeaderboardState()
        }
        fetchPage(more = false)
    }

    private fun fetchPage(more: Boolean) {
        job?.cancel()
        val generation = ++loadGeneration
        val accountKey = currentAccountKey
        val snapshot = state
        // A first load sets loading, while a reload over existing data sets refreshing, so old
        // rows stay visible.
        state = snapshot.copy(loading = !more && snapshot.data == null, refreshing = !more && snapshot.data != null, loadingMore = more, error = null, moreError = null)
        job = viewModelScope.launch {
            // Snapshot and cursor are sent only when paging; a reload asks for the first page with
            // both null.
            val result = container.leaderboardService.fetchLeaderboard(snapshot.kind, snapshot.period, snapshot.data?.snapshot.takeIf { more }, snapshot.data?.nextCursor.takeIf { more })
            // Ignore results of superseded requests or of another account.
            if (generation != loadGeneration || accountKey != container.session.accountKey) return@launch
            when (result) {
                is Result.Success -> {
                    state = if (!more) {
                        state.copy(loading = false, refreshing = false, loadingMore = false, denied = false, data = result.value)
                    } else {
                        val existing = snapshot.data
                        // A changed snapshot or eligibilityVersion between pages clears data and
                        // reloads the first page, which then shows as loading.
                        if (existing == null || existing.snapshot != result.value.snapshot) {
                            state = state.copy(data = null)
                            reload()
                            return@launch
                        }
                        if (existing.eligibilityVersion != result.value.eligibilityVersion) {
                            state = state.copy(data = null)
                            reload()
                            return@launch
                        }
                        // Keeps the first item per key, so rows repeated across pages appear once;
                        // the new page supplies the cursor.
                        val items = (existing.items + result.value.items).distinctBy { it.key }
                        state.copy(loading = false, refreshing = false, loadingMore = false, denied = false, data = result.value.copy(items = items))
                    }
                }
                is Result.Failure -> {
                    // Code 30001 while paging restarts from the first page instead of showing an
                    // error.
                    if (more && result.error.code == 30001) {
                        reload()
                        return@launch
                    }
                    // Denial codes drop data and set error; other paging failures keep data and
                    // set moreError.
                    val denied = result.error.code in setOf(20003, 20006, 20000, 20010)
                    val message = ErrorMapper.message(result.error)
                    state = state.copy(loading = false, refreshing = false, loadingMore = false, denied = denied, data = if (denied) null else state.data, error = if (more && !denied) null else message, moreError = if (more && !denied) message else null)
                    return@launch
                }
            }
        }
    }

    /**
     * Unchanged values do nothing; a change replaces all state, dropping old data, then loads the
     * first page.
     */
    fun setFilter(kind: LeaderboardKind = state.kind, period: LeaderboardTab = state.period) {
        if (state.kind != kind || state.period != period) {
            state = LeaderboardState(kind = kind, period = period)
            fetchPage(false)
        }
    }
}
