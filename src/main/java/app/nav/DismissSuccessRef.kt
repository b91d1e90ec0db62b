/*
 * A zero-argument callback that forwards each call to PhoneBindViewModel.dismissSuccess.
 */
package app.nav

import app.login2.PhoneBindViewModel

internal class DismissSuccessRef(
    private val viewModel: PhoneBindViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissSuccess()
    }
}
