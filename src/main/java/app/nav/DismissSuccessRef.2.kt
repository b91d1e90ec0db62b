/*
 * Exposes AppStateViewModel.dismissSuccess as a plain no-argument callback object.
 */
package app.nav

import app.login2.AppStateViewModel

internal class DismissSuccessRef(private val viewModel: AppStateViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSuccess()
    }
}
