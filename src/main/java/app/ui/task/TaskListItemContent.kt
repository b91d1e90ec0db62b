/*
 * Renders task statistics as a lazy list item. It hands the list state and both click callbacks to
 * TaskStatistics in the same order.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TaskListItemContent(
    private val state: TaskListState,
    private val onFirstClick: () -> Unit,
    private val onSecondClick: () -> Unit,
) {
    @Composable
    fun content(scope: LazyItemScope) {
        with(scope) {
            TaskStatistics(state, onFirstClick, onSecondClick)
        }
    }
}
