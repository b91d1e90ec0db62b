/*
 * Wraps the splash view model's agreeAgreements call as a no-argument function.
 */
package app.nav

import app.splash.SplashViewModel

private class AgreeAgreementsAction(
    private val viewModel: SplashViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.agreeAgreements()
    }
}
