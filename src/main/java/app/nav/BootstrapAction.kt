/*
 * Wraps the splash view model's startLoading call as a no-argument function.
 */
package app.nav

import app.splash.SplashViewModel

private class BootstrapAction(
    private val viewModel: SplashViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startLoading()
    }
}
