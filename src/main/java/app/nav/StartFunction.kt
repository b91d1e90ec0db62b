/*
 * Wraps the app updater's start call as a no-argument callback.
 */
package app.nav

import app.update.AppUpdater

internal class StartFunction(
    private val updater: AppUpdater,
) : () -> Unit {
    override fun invoke() {
        updater.start()
    }
}
