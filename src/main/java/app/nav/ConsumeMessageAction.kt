/*
 * Wraps the splash view model's consumeMessage call as a no-argument function.
 */
package app.nav

import app.splash.SplashViewModel

private class ConsumeMessageAction(
    private val viewModel: SplashViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeMessage()
    }
}
