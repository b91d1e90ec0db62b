/*
 * Adapts UpdateViewModel.checkUpdate into a no-argument function object usable as a callback.
 */
package app.nav

import app.mine.UpdateViewModel

internal class CheckUpdateFunction(
    private val target: UpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        target.checkForUpdate()
    }
}
