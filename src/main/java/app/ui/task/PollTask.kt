/*
 * Calls getInviteMe on the container's invite repository and returns its result.
 */
package app.ui.task

internal suspend fun SessionController.pollTask() = container.inviteRepository().getInviteMe()
