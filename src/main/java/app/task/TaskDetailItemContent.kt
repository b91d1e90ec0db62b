/*
 * Composes the task detail view for the item given at construction, through renderTaskDetail.
 */
package app.task

import androidx.compose.runtime.Composable
import app.model.JsonReader
import app.model.TaskItem

private class TaskDetailItemContent(private val item: TaskItem) {
    @Composable
    fun renderItem(it: JsonReader) {
        renderTaskDetail(item)
    }

}
