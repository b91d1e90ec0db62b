/*
 * Shows an EmptyState2 view as a single lazy list item from the state's items and the retry
 * callback, at its natural size.
 */
package app.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState2

/** 列表项 — 空状态视图。 */
private class TaskListItem(
    private val state: TaskListState,
    private val onRetry: () -> Unit
) {
    @Composable
    fun renderItem(scope: LazyItemScope) {
        EmptyState2(items = state.items, onRetry = onRetry)
    }
}
