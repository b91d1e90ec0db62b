/*
 * Wraps the splash view model's clearDialog call as a no-argument function.
 */
package app.nav

import app.splash.SplashViewModel

private class FinishSplashAction(
    private val viewModel: SplashViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearDialog()
    }
}
