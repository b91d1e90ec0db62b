/*
 * Lets UpdateManager.start be passed anywhere a () -> Unit callback is accepted.
 */
package app.nav

import app.update.UpdateManager

/**
 * Calls [UpdateManager.start].
 */
class DialogStartAction(
    private val updateManager: UpdateManager
) : () -> Unit {
    override fun invoke() {
        updateManager.start()
    }
}
