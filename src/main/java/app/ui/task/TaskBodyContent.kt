/*
 * Renders a task's body by handing it entirely to TaskSummary.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import app.model.TaskItem

@Composable
private fun taskBodyContent(
    task: TaskItem) {
    TaskSummary(task)
}
