/*
 * Runs one refresh of the container's reading repository and suspends until it returns.
 */
package app.nav

import di.AppContainer

suspend fun observeLoopCoroutine(container: AppContainer) {
    container.readingRepository.refresh()
}
