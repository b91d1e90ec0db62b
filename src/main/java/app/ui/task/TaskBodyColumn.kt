/*
 * Stacks a task's type details above its instructions preview in a left-aligned column, spacing
 * the two sections by the gap that taskDetailSectionGap returns.
 */
package app.ui.task

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import app.model.TaskItem

@Composable
private fun taskBodyColumn(
    task: TaskItem) {
    Column(verticalArrangement = Arrangement.spacedBy(taskDetailSectionGap()), horizontalAlignment = Alignment.Start) {
        TaskTypeDetails(task)
        TaskInstructionsPreview(task)
    }
}
