/*
 * Adapts AdResult.open into a no-argument function object usable as a callback.
 */
package app.nav

import app.reward.AdResult

internal class OpenNavFunction(
    private val target: AdResult,
) : () -> Unit {
    override fun invoke() {
        target.open()
    }
}
