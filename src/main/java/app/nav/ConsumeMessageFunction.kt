/*
 * Adapts WelfareViewModel.dismissMessage into a no-argument function object usable as a callback.
 */
package app.nav

import app.discover.WelfareViewModel

internal class ConsumeMessageFunction(
    private val target: WelfareViewModel,
) : () -> Unit {
    override fun invoke() {
        target.dismissMessage()
    }
}
