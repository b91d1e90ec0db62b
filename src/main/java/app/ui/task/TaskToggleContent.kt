/*
 * Feeds an expand flag to taskDeliveryRedraw as its current value plus a toggle callback that
 * flips the shared state.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.model.TaskItem

@Composable
private fun taskToggleContent(
    task: TaskItem,
    expanded: MutableState<Boolean>) {
    val local = expanded.value
    taskDeliveryRedraw(task, local, onToggle = { expanded.value = !expanded.value })
}
