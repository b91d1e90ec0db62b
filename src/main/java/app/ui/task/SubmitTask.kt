/*
 * Lists the first page of task executions without passing a scenario status.
 */
package app.ui.task

internal suspend fun SessionController.submitTask() =
        container.taskRepository().listExecutions(pageNumber = 1)
