/*
 * Binds a task item's id to a handler, yielding a no-argument click callback.
 */
package app.ui.task

import app.model.TaskItem

internal class TaskClickAction(
    private val handler: (String) -> Unit,
    private val item: TaskItem,
) : () -> Unit {
    override fun invoke() {
        onClick()
    }

    private fun onClick() {
        handler(item.id)
    }
}
