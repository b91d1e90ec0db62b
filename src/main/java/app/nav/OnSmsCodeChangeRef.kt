/*
 * Adapts a one-string callback to PhoneBindViewModel.onSmsCodeChange, passing each value as code.
 */
package app.nav

import app.login2.PhoneBindViewModel

internal class OnSmsCodeChangeRef(
    private val viewModel: PhoneBindViewModel,
) : Function1<String, Unit> {
    override fun invoke(code: String) {
        viewModel.onSmsCodeChange(code = code)
    }
}
