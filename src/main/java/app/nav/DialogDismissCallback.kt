/*
 * Lets UpdateManager dismissal be passed anywhere a () -> Unit callback is expected.
 */
package app.nav

import app.update.UpdateManager

/**
 * Calls [UpdateManager.dismiss].
 */
class DialogDismissCallback(private val updateManager: UpdateManager) : () -> Unit {
    override fun invoke() {
        updateManager.dismiss()
    }
}
