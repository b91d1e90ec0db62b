/*
 * Wraps LoginViewModel.setVerificationCode as a String callback; wrappers of one view model compare
 * equal.
 */
package app.nav

import app.login2.LoginViewModel

data class SmsCodeChangeRef(private val viewModel: LoginViewModel) : (String) -> Unit {
        override operator fun invoke(value: String) = viewModel.setVerificationCode(value)
    }
