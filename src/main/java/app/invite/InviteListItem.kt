/*
 * Passes InviteState fields straight into PaginationFooter, and uses the constructor's onClick as
 * the retry action.
 */
package app.invite

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

/** 邀请记录列表底部的分页页脚 */
internal class InviteListItem(
    private val state: InviteState,
    private val onClick: () -> Unit
) {
    @Composable
    fun LazyItemScope.render() {
        // isSuccess is false while the initial load runs or recordsError is set, and true
        // otherwise.
        PaginationFooter(
            hasMore = state.hasMore,
            isLoadingMore = state.isLoadingMore,
            moreError = state.moreError,
            page = state.page,
            onRetry = onClick,
            isSuccess = !(state.isLoading || state.recordsError != null))
    }
}
