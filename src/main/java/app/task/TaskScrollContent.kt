/*
 * Fills the scroll area with an EmptyState2 view built from the state's current items, passing
 * onRetry as its retry callback.
 */
package app.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.EmptyState2

/** 滚动区域内容 — 铺满的空状态视图 */
private class TaskScrollContent(
    private val state: TaskListState,
    private val onRetry: () -> Unit
) {
    @Composable
    fun renderContent(scope: ColumnScope) {
        // fillMaxSize makes the view take the whole scroll area instead of only its own content
        // size.
        EmptyState2(
            items = state.items,
            onRetry = onRetry,
            modifier = Modifier.fillMaxSize()
        )
    }
}
