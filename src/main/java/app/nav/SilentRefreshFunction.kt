/*
 * Adapts UpdateViewModel.silentRefresh into a no-argument function object usable as a callback.
 */
package app.nav

import app.mine.UpdateViewModel

internal class SilentRefreshFunction(
    private val target: UpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        target.refreshOnce()
    }
}
