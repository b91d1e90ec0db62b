/*
 * Lists the first page of task executions whose scenario status is SUBMITTED.
 */
package app.ui.task

internal suspend fun SessionController.inviteLoopTask() = container.taskRepository().listExecutions(pageNumber = 1, scenarioStatus = "SUBMITTED")
