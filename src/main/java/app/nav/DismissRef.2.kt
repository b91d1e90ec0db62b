/*
 * Adapts AppUpdater.dismiss into a no-argument function for UI callbacks.
 */
package app.nav

import app.update.AppUpdater

class DismissRef(private val vm: AppUpdater) : () -> Unit {
    override fun invoke() {
        vm.dismiss()
    }
}
