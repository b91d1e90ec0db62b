/*
 * A zero-argument callback that forwards each call to PhoneBindViewModel.bindPhone.
 */
package app.nav

import app.login2.PhoneBindViewModel

internal class BindPhoneRef(
    private val viewModel: PhoneBindViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.bindPhone()
    }
}
