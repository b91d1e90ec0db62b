/*
 * Renders the task list header as a TaskStatistics block, forwarding the list state and the
 * statistics and create callbacks unchanged.
 */
package app.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 任务列表页头部。 */
private class TaskListHeader(
    private val state: TaskListState,
    private val onStatistics: () -> Unit,
    private val onCreate: () -> Unit
) {
    @Composable
    fun renderHeader(scope: LazyItemScope) {
        TaskStatistics(state = state, onStatisticsClick = onStatistics, onCreateClick = onCreate)
    }
}
