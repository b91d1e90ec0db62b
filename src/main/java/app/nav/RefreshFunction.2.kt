/*
 * Adapts WelfareViewModel.start into a no-argument function object usable as a callback.
 */
package app.nav

import app.discover.WelfareViewModel

internal class RefreshFunction(
    private val target: WelfareViewModel,
) : () -> Unit {
    override fun invoke() {
        target.start()
    }
}
