/*
 * Adapts a one-string callback to PhoneBindViewModel.onPhoneChange, passing the text as phone.
 */
package app.nav

import app.login2.PhoneBindViewModel

internal class OnPhoneChangeRef(
    private val viewModel: PhoneBindViewModel,
) : Function1<String, Unit> {
    override fun invoke(phone: String) {
        viewModel.onPhoneChange(phone = phone)
    }
}
