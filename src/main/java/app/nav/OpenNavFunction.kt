/*
 * Adapts the reward box's unlock into a no-argument function object usable as a callback.
 */
package app.nav

import app.reward.RewardBoxController

internal class OpenNavFunction(
    private val target: RewardBoxController,
) : () -> Unit {
    override fun invoke() {
        target.unlock()
    }
}
