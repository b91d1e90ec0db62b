/*
 * Immutable snapshot of the member detail screen. loading marks a first load and refreshing a
 * reload over existing detail. error covers whole-page failures and moreError covers paging
 * failures.
 */
package app.ui.family

import app.model.FamilyContribution
import app.model.FamilyMemberDetail

internal data class FamilyMemberDetailState(
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val detail: FamilyMemberDetail? = null,
    val records: List<FamilyContribution> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val moreError: String? = null,
) {
    val isLoading: Boolean get() = loading
    val isRefreshing: Boolean get() = refreshing
    val isLoadingMore: Boolean get() = loadingMore
}
