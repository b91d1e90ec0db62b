/*
 * Adapts UpdateViewModel.refresh into a no-argument function object usable as a callback.
 */
package app.nav

import app.mine.UpdateViewModel

internal class RefreshPageFunction(
    private val target: UpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        target.refresh()
    }
}
