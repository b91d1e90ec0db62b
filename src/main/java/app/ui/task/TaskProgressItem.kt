/*
 * Renders the paging footer for the task list from TaskListState, passing load-more status and the
 * callback.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.ui.components.PagingFooter

internal class TaskProgressItem(
    private val state: TaskListState,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderProgress() {
        // Load-more stays disabled while a full load or a refresh is running.
        PagingFooter(
            hasMore = state.hasMore,
            isLoadingMore = state.loadingMore,
            pageError = state.pageError,
            page = state.page,
            onLoadMore = onLoadMore,
            enabled = !state.isLoading && !state.isRefreshing,
        )
    }
}
