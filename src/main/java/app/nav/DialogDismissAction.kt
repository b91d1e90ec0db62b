/*
 * Wraps UpdateManager dismissal as a plain no-argument function for callback parameters.
 */
package app.nav

import app.update.UpdateManager

/**
 * Calls [UpdateManager.dismiss].
 */
class DialogDismissAction(
    private val updateManager: UpdateManager
) : () -> Unit {
    override fun invoke() {
        updateManager.dismiss()
    }
}
