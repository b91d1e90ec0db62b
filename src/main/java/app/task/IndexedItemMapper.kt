/*
 * Maps a list position to the mapper's result for the TaskItem there.
 */
package app.task

import app.model.TaskItem

class IndexedItemMapper(
    private val mapper: (TaskItem) -> Any?,
    private val items: List<TaskItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = mapper.invoke(items[index])
}
