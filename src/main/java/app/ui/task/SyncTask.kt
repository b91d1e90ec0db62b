/*
 * Fetches the summary from the summary repository, the same call syncOnceTask makes.
 */
package app.ui.task

internal suspend fun SessionController.syncTask() = container.summaryRepository().fetchSummary()
