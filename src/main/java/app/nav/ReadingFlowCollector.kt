/*
 * Runs one user data load through the container's loader, suspending the caller.
 */
package app.nav

import app.startup.AppServices

internal suspend fun readingFlowCollector(container: AppServices) {
    container.userDataLoader.load()
}
