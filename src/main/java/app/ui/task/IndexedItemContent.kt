/*
 * Renders the task at a given lazy-list index as a card and passes the whole task item to the
 * click callback.
 */
package app.ui.task

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.TaskItem

internal class IndexedItemContent(
    private val items: List<TaskItem>,
    private val onClick: (TaskItem) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        TaskCard(item = item, onClick = { onClick(item) })
    }
}
