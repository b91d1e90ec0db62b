/*
 * Wraps onPrivacyConsent as a function that forwards the ready flag to the view model.
 */
package app.nav

import app.splash.SplashViewModel

private class FinishInstallationIntroAction(
    private val viewModel: SplashViewModel,
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        viewModel.onPrivacyConsent(ready)
    }
}
