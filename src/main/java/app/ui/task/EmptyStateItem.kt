/*
 * Renders the empty-state row of a lazy list, whose button runs the given action.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.config.AppInfo
import app.ui.components.DividerHelper

internal class EmptyStateItem(
    private val state: EnrollmentsState,
    private val onAction: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The title differs when no records exist at all versus when only the current group is
        // empty.
        DividerHelper.emptyState(
            title = if (state.items.isEmpty()) "还没有领取的批次" else "这个分组下还没有记录",
            description = "去任务中心看看有哪些能赚${AppInfo.currencyName()}的任务",
            actionLabel = "去任务中心",
            onAction = onAction,
        )
    }
}
