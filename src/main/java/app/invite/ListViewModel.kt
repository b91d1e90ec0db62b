/*
 * Drives an invite screen by keeping an InviteDetailState in Compose state. It loads the invite
 * info and the first invitee page together on creation and on refresh, and appends further pages
 * on demand. The private refreshing flag and state.loadingMore keep refresh and loadNextPage from
 * overlapping. Failures pass through ErrorMapper into error for refresh and moreError for paging.
 */
package app.invite

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.core.AppContainer
import app.core.ListUpdater
import app.core.Result
import app.error.ErrorMapper
import app.model.ResourceBundle
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ListViewModel(
    private val container: AppContainer,
    private val uiConfig: () -> ResourceBundle = { container.bundleFactory.getResourceBundle() },
) : ViewModel() {
    private val uiState = mutableStateOf(InviteDetailState())
    val state: InviteDetailState get() = uiState.value
    // Plain field, not UI state, used to block re-entry; state.refreshing is the value the UI
    // reads.
    private var refreshing = false

    init {
        refresh()
    }

    fun refresh() {
        // Skipped while a refresh or a next-page load is already running.
        if (refreshing || state.loadingMore) return
        refreshing = true
        setState(state.copy(error = null, moreError = null))
        viewModelScope.launch {
            // Invite info and the first page of invitees load in parallel.
            val infoDeferred = async { container.inviteService.getInviteMe() }
            val firstPageDeferred =
                async {
                    val resourceBundle = uiConfig()
                    val inviteBundle = resourceBundle.get("invite")
                    val pageSize = inviteBundle.getInt("records_count")
                    container.inviteService.getInvitees(
                        page = 1,
                        pageSize = pageSize,
                    )
                }
            val infoResult = infoDeferred.await()
            val pageResult = firstPageDeferred.await()
            // A failed info call keeps the previously shown invite, and only the page result
            // decides between success and error.
            val infoValue = (if (infoResult is Result.Success) infoResult.value else null) ?: state.invite
            when (pageResult) {
                is Result.Success -> {
                    val page = pageResult.value
                    setState(
                        state.copy(
                            loading = false,
                            refreshing = false,
                            invite = infoValue,
                            invitees = page.invitees,
                            page = page.page,
                            hasMore = page.hasMore,
                        ),
                    )
                }

                is Result.Failure -> {
                    setState(
                        state.copy(
                            loading = false,
                            refreshing = false,
                            invite = infoValue,
                            error = ErrorMapper.mapError(pageResult.error),
                        ),
                    )
                }
            }
            // Cleared only after the state update, so loadNextPage stays blocked until the first
            // page is in place.
            refreshing = false
        }
    }

    fun loadNextPage() {
        // Paging is refused when the server said no more pages, or while any other load runs.
        if (!state.hasMore || state.loadingMore || state.loading || refreshing) return
        setState(state.copy(loadingMore = true, moreError = null))
        viewModelScope.launch {
            // After page 1 this requests page 2; the stored page then comes from the response, not
            // from this increment.
            val nextPage = state.page + 1
            val inviteBundle = uiConfig().get("invite")
            val pageSize = inviteBundle.getInt("records_count")
            // The page size is read again from the bundle on each call, so a changed bundle
            // applies to later pages.
            when (val result = container.inviteService.getInvitees(nextPage, pageSize)) {
                is Result.Success -> {
                    val page = result.value
                    setState(
                        state.copy(
                            invitees = ListUpdater.update(state.invitees, page.invitees) { it.name },
                            page = page.page,
                            hasMore = page.hasMore,
                            loadingMore = false,
                        ),
                    )
                }

                is Result.Failure -> setState(state.copy(loadingMore = false, moreError = ErrorMapper.mapError(result.error)))
            }
        }
    }

    fun retry() {
        if (refreshing || state.loadingMore) return
        // Turns on the refreshing indicator; the same guard as refresh ensures refresh then runs
        // and clears it.
        setState(state.copy(refreshing = true))
        refresh()
    }

    // The single place where state is written, so every change reaches Compose observers.
    private fun setState(value: InviteDetailState) {
        uiState.value = value
    }
}
