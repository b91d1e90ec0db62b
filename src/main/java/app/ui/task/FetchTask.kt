/*
 * Fetches data through the container's data repository and returns its result.
 */
package app.ui.task

internal suspend fun SessionController.fetchTask() = container.dataRepository().fetch()
