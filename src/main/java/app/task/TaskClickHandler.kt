/*
 * Forwards a click on a task to onClick as that task's id.
 */
package app.task

import app.model.TaskItem

/** 点击事件分发器 */
private class TaskClickHandler(
    private val onClick: (String) -> Unit,
    private val item: TaskItem
) {
    fun dispatchClick() {
        onClick(item.id)
    }
}
