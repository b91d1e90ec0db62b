/*
 * Shows the task list's loading state through StateContent inside a column scope and fills all
 * available space. The retry callback is passed through unchanged.
 */
package app.ui.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.ui.components.StateContent

class TaskListColumnContent(
    private val state: TaskListState,
    private val onRetry: () -> Unit,
) {
    @Composable
    fun content(scope: ColumnScope) {
        with(scope) {
            StateContent(state = state.loadState, onRetry = onRetry, modifier = Modifier.fillMaxSize())
        }
    }
}
