/*
 * Returns the summary fetched by the container's summary repository.
 */
package app.ui.task

internal suspend fun SessionController.syncOnceTask() =
            container.summaryRepository().fetchSummary()
