/*
 * Wraps the splash view model's submitAgreements call as a no-argument function.
 */
package app.nav

import app.splash.SplashViewModel

private class AgreeAgreementsAction(
    private val viewModel: SplashViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.submitAgreements()
    }
}
