/*
 * Renders an ErrorBanner in a lazy list item from the state's current error, wiring the dismiss
 * callback.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.ui.components.ErrorBanner

internal class TaskBannerItem(
    private val state: TaskListState,
    private val onDismiss: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderBanner() {
        ErrorBanner(error = state.error, onDismiss = onDismiss)
    }
}
