/*
 * Adapts the reward box's unlock into a no-argument function object usable as a callback.
 */
package app.nav

import app.reward.RewardBoxController as AdResult

internal class OpenNavFunction(
    private val target: AdResult,
) : () -> Unit {
    override fun invoke() {
        target.unlock()
    }
}
