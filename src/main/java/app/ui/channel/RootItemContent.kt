/*
 * Renders the pagination footer for the channel list from ChannelState, and sends the footer's
 * retry action to the load-more callback.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.PaginationFooter

// 根级条目区：分页页脚（仅在非加载中且无错误时展示）。
internal class RootItemContent(
    private val state: ChannelState,
    private val onLoadMore: () -> Unit
) {
    @Composable
    fun renderItem(item: LazyItemScope) {
        // visible is false whenever busy is true or error is non-null, and the key follows the
        // page number, so page 2 gives "root-2".
        PaginationFooter(
            hasMore = state.hasMore,
            loading = state.busy,
            error = state.moreError,
            key = "root-${state.page}",
            onRetry = onLoadMore,
            visible = !state.busy && state.error == null
        )
    }
}
