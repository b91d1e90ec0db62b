/*
 * Loads an invite summary and a paged list of invitees for the current user and exposes both as
 * one Compose state object. `refresh` starts both requests in parallel and reloads the list from
 * page 1, while `loadMore` appends the following page. Every request records the user id and the
 * `generation` at launch, and its result is applied only if both still match. A refresh or a user
 * switch therefore makes any in-flight request stale. `refreshIfIdle` and `refreshIfChanged` are
 * guarded entry points to `refresh`.
 */
package app.invite

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.model.BrandStyle
import app.net.ErrorMessages
import app.startup.AppContainer
import app.startup.ContributionRecordMapper
import app.startup.LoadResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class InviteViewModel(
    private val container: AppContainer,
    private val uiConfig: () -> BrandStyle = { container.remoteConfig.brandStyle() },
) : ViewModel() {
    var state by mutableStateOf(InviteDetailState())
        private set
    // `refresh` compares against this snapshot to decide whether to wipe the state or keep showing
    // the current data.
    private var lastUserId = container.storage.userId()

    // Bumped on every refresh so that results of older requests are ignored.
    private var generation = 0
    private var loadJob: Job? = null
    private var pageJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        val userId = container.storage.userId()
        val sameUser = lastUserId == userId
        lastUserId = userId
        // `loadMore` reads `generation` without bumping it, so a later refresh also invalidates a
        // page load that is still running.
        val currentGeneration = ++generation
        loadJob?.cancel()
        pageJob?.cancel()
        // A different user gets a fresh state so the previous user's invitees are never shown. The
        // same user keeps the old list and gets the refreshing flag only when the initial load has
        // already finished.
        state = if (!sameUser) {
            InviteDetailState(identified = !container.storage.isGuest())
        } else {
            (state
                .copy(refreshing = !state.loading, loadingMore = false, error = null, moreError = null, summaryError = null)
                .copy(identified = !container.storage.isGuest()))
        }
        loadJob = viewModelScope.launch {
            val summaryRequest = async { container.updateService.getInviteSummary() }
            // The list always restarts at page 1, and the page size comes from the remote config's
            // "invite" page.
            val listRequest = async { container.updateService.listInvitees(1, uiConfig().getPage("invite").getInt("records_count")) }
            val summary = summaryRequest.await()
            val loaded = listRequest.await()
            // Drop the results if the user changed or a newer refresh started meanwhile.
            if (userId != container.storage.userId() || currentGeneration != generation) return@launch
            val summarySuccess = summary as? LoadResult.Success
            val summaryFailure = summary as? LoadResult.Failure
            // A failed summary keeps the previous invite and only sets `summaryError`. A failed
            // list sets `error`, and that error blocks `loadMore`.
            val nextState = state
                .copy(invite = summarySuccess?.value ?: state.invite, summaryError = summaryFailure?.let { ErrorMessages.userText(it.error) })
            state = when (loaded) {
                is LoadResult.Success -> nextState.copy(
                    loading = false,
                    refreshing = false,
                    invitees = loaded.value.items,
                    page = loaded.value.page,
                    hasMore = loaded.value.hasMorePages,
                )
                is LoadResult.Failure -> nextState.copy(loading = false, refreshing = false, error = ErrorMessages.userText(loaded.error))
            }
        }
    }

    fun loadMore() {
        // No page load runs while another load is running, after a list error, or when the last
        // page has been reached.
        if (!state.hasMore || state.loadingMore || state.loading || state.refreshing || state.error != null) return
        val userId = container.storage.userId()
        val currentGeneration = generation
        // For example, with page 2 loaded, this requests page 3.
        val nextPage = state.page + 1
        state = state.copy(loadingMore = true, moreError = null)
        pageJob = viewModelScope.launch {
            when (val loaded = container.updateService.listInvitees(nextPage, uiConfig().getPage("invite").getInt("records_count"))) {
                is LoadResult.Success ->
                    if (userId == container.storage.userId() && currentGeneration == generation) {
                        state = state.copy(
                            invitees = ContributionRecordMapper.mergeByKey(state.invitees, loaded.value.items) { it.id },
                            page = loaded.value.page,
                            hasMore = loaded.value.hasMorePages,
                            loadingMore = false,
                        )
                    }
                is LoadResult.Failure ->
                    if (userId == container.storage.userId() && currentGeneration == generation) {
                        state = state.copy(loadingMore = false, moreError = ErrorMessages.userText(loaded.error))
                    }
            }
        }
    }

    fun refreshIfIdle() {
        if (!state.refreshing) refresh()
    }

    fun refreshIfChanged() {
        // `identified` equal to `isGuest()` means the guest status has changed since the last
        // refresh, for example an identified state while the storage now reports a guest.
        if (lastUserId != container.storage.userId() || state.identified == container.storage.isGuest()) refresh()
    }
}
