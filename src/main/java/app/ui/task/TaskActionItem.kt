/*
 * Renders a TaskEntryCard as a lazy list item, forwarding the stored click callback.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TaskActionItem(
    private val onClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.renderAction() {
        TaskEntryCard(onClick = onClick)
    }
}
