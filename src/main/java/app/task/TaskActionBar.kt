/*
 * Renders the pagination footer from the list state: loading flag, whether more pages exist, error
 * message and next cursor, plus the load-more callback.
 */
package app.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

/** 分页底部 — 加载状态、是否还有更多、错误信息与加载更多回调。 */
private class TaskActionBar(
    private val state: TaskListState,
    private val onLoadMore: () -> Unit
) {
    @Composable
    fun renderActions(scope: LazyItemScope) {
        // The footer is visible only while the list is non-empty and not refreshing.
        PaginationFooter(
            isLoading = state.isLoading,
            hasMore = state.hasMore,
            error = state.errorMessage,
            cursor = state.nextCursor,
            onLoadMore = onLoadMore,
            visible = !state.isEmpty && !state.isRefreshing
        )
    }
}
