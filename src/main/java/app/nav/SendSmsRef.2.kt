/*
 * A zero-argument callback that forwards each call to PhoneBindViewModel.sendSms.
 */
package app.nav

import app.login2.PhoneBindViewModel

internal class SendSmsRef(
    private val viewModel: PhoneBindViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.sendSms()
    }
}
