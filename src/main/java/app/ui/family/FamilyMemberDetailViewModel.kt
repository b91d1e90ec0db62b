/*
 * Loads one family member's detail and paged contribution records from rewardStatusService into
 * Compose-observable state. load and loadMore share loadJob, so only one request runs at a time
 * and any call made while one is active is dropped. A successful load replaces the whole state
 * with first-page results, and loadMore adds the next page.
 */
package app.ui.family

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.net.ErrorMessages
import app.startup.AppServices
import app.startup.LoadResult
import app.startup.merge
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class FamilyMemberDetailViewModel(
    private val container: AppServices,
    private val memberId: String,
) : ViewModel() {
    var state by mutableStateOf(FamilyMemberDetailState())
        private set
    /**
     * Checked for isActive by both load and loadMore to block overlapping requests.
     */
    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        if (loadJob?.isActive == true) return
        // With no detail yet the full-screen loading flag is set; otherwise refreshing keeps
        // current content visible.
        state = state.copy(loading = state.detail == null, refreshing = state.detail != null, error = null)
        loadJob = viewModelScope.launch {
            when (val result = container.rewardStatusService.getMember(memberId)) {
                is LoadResult.Success -> state = FamilyMemberDetailState(
                    loading = false,
                    detail = result.value,
                    records = result.value.records.items,
                    page = result.value.records.page,
                    hasMore = result.value.isRecordsVisible && result.value.records.hasMorePages,
                )
                is LoadResult.Failure -> state = state.copy(
                    loading = false,
                    refreshing = false,
                    error = ErrorMessages.text(result.exception),
                )
            }
        }
    }

    fun loadMore() {
        // Also refuses when records are hidden, so a viewer who may not see them never pages.
        if (loadJob?.isActive == true || !state.hasMore || state.detail?.isRecordsVisible != true) return
        state = state.copy(loadingMore = true, moreError = null)
        loadJob = viewModelScope.launch {
            // Asks for the page after the last loaded one, e.g. page 2 after the initial page 1.
            // If the response marks records hidden, the list is cleared rather than merged.
            when (val result = container.rewardStatusService.getMember(memberId, state.page + 1)) {
                is LoadResult.Success -> state = state.copy(
                    loadingMore = false,
                    detail = result.value,
                    records = if (result.value.isRecordsVisible) state.records.merge(result.value.records.items) { it.id } else emptyList(),
                    page = result.value.records.page,
                    hasMore = result.value.isRecordsVisible && result.value.records.hasMorePages,
                )
                is LoadResult.Failure -> state = state.copy(
                    loadingMore = false,
                    moreError = ErrorMessages.text(result.exception),
                )
            }
        }
    }
}
