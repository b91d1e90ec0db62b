/*
 * Returns the configuration fetched by the container's invite config repository.
 */
package app.ui.task

internal suspend fun SessionController.submitOnceTask() = container.inviteConfigRepository().fetchConfig()
