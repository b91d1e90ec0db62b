/*
 * Drives the invite screen: it loads the profile sync, the invite summary and the first page of
 * invitee records in parallel, then pages in further records on demand. Every coroutine captures
 * the generation counter and the stored user key, and drops its result if either has changed by
 * the time it finishes. reload bumps the generation and cancels both jobs, while loadMore reuses
 * the current generation. refresh re-reads the stored identity and calls reload only when the key
 * or the guest status differs.
 */
package app.invite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.BrandStyle
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.ContributionRecordMapper
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class InviteViewModel3(
    private val container: AppServices,
    private val uiConfig: () -> BrandStyle,
) : ViewModel() {
    var state by mutableStateOf(InviteState())
        private set
    /**
     * User key as of the last reload; refresh compares against it to detect an account switch.
     */
    private var currentKey = container.storage.userKey()
    /**
     * Incremented only by reload, so any job started before the latest reload sees a mismatch and
     * discards its result.
     */
    private var generation = 0
    private var loadJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        reload()
    }

    fun reload() {
        currentKey = container.storage.userKey()
        val key = currentKey
        val gen = ++generation
        loadJob?.cancel()
        loadMoreJob?.cancel()
        // loadingMore is reset here because the cancelled loadMore job never reaches its own
        // reset.
        state = state.copy(loading = true, loadingMore = false, recordsError = null, moreError = null, error = null)
        loadJob = viewModelScope.launch {
            val profileTask = async { container.sessionService.syncProfile() }
            val summaryTask = async {
                container.updateService.getInviteSummary(uiConfig().section("invite").intValue("records_count"))
            }
            val recordsTask = async {
                // Guests get null, which later clears the records and sets hasMore false, so
                // loadMore stays inert.
                if (!container.storage.isGuestUser()) container.updateService.listInvitees(pageSize = uiConfig().section("invite").intValue("records_count")) else null
            }
            val profile = profileTask.await()
            val summary = summaryTask.await()
            val records = recordsTask.await()
            // Checked after all three awaits; the key is re-read because storage can change
            // without a reload.
            if (gen != generation || key != container.storage.userKey()) return@launch
            // Fall back to the stored guest flag when the profile could not be synced
            val profileValue = if (profile is LoadResult.Success) profile.value else null
            // For example, if the profile sync fails and the stored guest flag is false,
            // identified becomes true.
            val identified = !(profileValue?.isGuest ?: container.storage.isGuestUser())
            state = when (summary) {
                is LoadResult.Success -> state.copy(
                    loading = false,
                    invite = summary.value,
                    identified = identified,
                    blocked = false,
                )
                is LoadResult.Failure -> state.copy(
                    loading = false,
                    identified = identified,
                    // Error code 80000 marks the invite feature as blocked
                    blocked = summary.error.code == 80000,
                    error = ErrorMessages.format(summary.error),
                )
            }
            // Reads the state already updated by the summary step, so both results combine. A
            // records failure keeps the old invitees and sets recordsError, which blocks loadMore
            // until the next reload.
            state = when (records) {
                is LoadResult.Success -> records.value.let { page ->
                    state.copy(
                        invitees = page.items,
                        dailyCounts = page.dailyCounts,
                        page = page.page,
                        hasMore = page.hasMorePages,
                    )
                }
                is LoadResult.Failure -> state.copy(
                    recordsError = ErrorMessages.format(records.error),
                )
                null -> state.copy(
                    invitees = emptyList(),
                    dailyCounts = emptyMap(),
                    hasMore = false,
                )
            }
        }
    }

    fun loadMore() {
        // Paging is allowed only when idle, when more pages exist, for identified users, and when
        // the first page loaded without error.
        if (state.loading || state.loadingMore || !state.hasMore || !state.identified || state.recordsError != null) return
        val key = container.storage.userKey()
        val gen = generation
        // For example, after page 1 has loaded, this requests page 2 with the same records_count
        // page size.
        val nextPage = state.page + 1
        state = state.copy(loadingMore = true, moreError = null)
        loadMoreJob = viewModelScope.launch {
            when (val result = container.updateService.listInvitees(nextPage, uiConfig().section("invite").intValue("records_count"))) {
                is LoadResult.Success -> {
                    // A stale result is dropped without clearing loadingMore, because reload
                    // already reset it.
                    if (gen != generation || key != container.storage.userKey()) return@launch
                    val page = result.value
                    state = state.copy(
                        invitees = ContributionRecordMapper.merge(state.invitees, page.items) { it.userId },
                        dailyCounts = state.dailyCounts + page.dailyCounts,
                        page = page.page,
                        hasMore = page.hasMorePages,
                        loadingMore = false,
                    )
                }
                is LoadResult.Failure -> {
                    if (gen != generation || key != container.storage.userKey()) return@launch
                    state = state.copy(loadingMore = false, moreError = ErrorMessages.format(result.error))
                }
            }
        }
    }

    fun refresh() {
        val identified = !container.storage.isGuestUser()
        val key = container.storage.userKey()
        val keyChanged = currentKey != key
        val identityChanged = state.identified != identified
        // On an account switch the state is rebuilt from scratch, so the previous user's invitees
        // never show while the reload runs.
        state = if (keyChanged) {
            InviteState(identified = identified)
        } else {
            state.copy(identified = identified)
        }
        if (keyChanged || identityChanged) {
            reload()
        }
    }
}
