/*
 * Suspends for a single refresh of the container's reading repository, with nothing else.
 */
package app.nav

import di.AppContainer

suspend fun observeLoopCoroutineA(container: AppContainer) {
    container.readingRepository.refresh()
}
