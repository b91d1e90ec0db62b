/*
 * Runs one user data load (the profile sync of the session service), suspending the caller.
 */
package app.nav

import app.startup.AppServices

internal suspend fun readingStateCollector(container: AppServices) {
    container.sessionService.syncProfile()
}
