/*
 * Adapts UpdateViewModel.consumeMessage into a no-argument function object usable as a callback.
 */
package app.nav

import app.mine.UpdateViewModel

internal class PageConsumeMessageFunction(
    private val target: UpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        target.dismissDialog()
    }
}
