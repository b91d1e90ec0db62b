/*
 * Performs one refresh call on the container's reading repository and then returns.
 */
package app.nav

import di.AppContainer

suspend fun observeLoopCoroutineB(container: AppContainer) {
    container.readingRepository.refresh()
}
