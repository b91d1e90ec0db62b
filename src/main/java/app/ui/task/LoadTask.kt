/*
 * Returns the current sign-in status from the container's sign-in repository.
 */
package app.ui.task

internal suspend fun SessionController.loadTask() = container.signInRepository().getSignInStatus()
