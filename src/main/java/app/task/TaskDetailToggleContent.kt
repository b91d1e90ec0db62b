/*
 * Renders a task item's expand/collapse row, reading the shared expanded state during composition
 * and flipping it when the row is activated.
 */
package app.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.JsonReader
import app.model.TaskItem

private class TaskDetailToggleContent(
    private val item: TaskItem,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun renderToggle(it: JsonReader) {
        val isExpandedNow = isExpanded(expanded)
        renderToggleRow(item, isExpandedNow) { toggleExpanded(expanded) }
    }

    /**
     * Reads the state again at click time instead of reusing isExpandedNow, so the flip starts
     * from the latest value.
     */
    private fun toggleExpanded(expanded: MutableState<Boolean>) {
        setExpanded(expanded, !isExpanded(expanded))
    }

}
