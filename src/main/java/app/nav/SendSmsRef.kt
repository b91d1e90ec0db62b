/*
 * Wraps LoginViewModel.sendSms as a no-argument callback; wrappers of one view model compare
 * equal.
 */
package app.nav

import app.login2.LoginViewModel

data class SendSmsRef(private val viewModel: LoginViewModel) : () -> Unit {
        override operator fun invoke() = viewModel.sendSms()
    }
