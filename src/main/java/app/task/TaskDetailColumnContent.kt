/*
 * Lays out a task item's main section, then its extras, in a start-aligned column.
 */
package app.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.model.JsonReader
import app.model.TaskItem

private class TaskDetailColumnContent(private val item: TaskItem) {
    @Composable
    fun renderColumn(it: JsonReader) {
        // spacedBy puts the taskItemSpacing gap only between the two children, not above or below
        // them.
        Column(verticalArrangement = Arrangement.spacedBy(taskItemSpacing()), horizontalAlignment = Alignment.Start) {
            renderTaskSection(item)
            renderTaskExtras(item)
        }
    }

}
