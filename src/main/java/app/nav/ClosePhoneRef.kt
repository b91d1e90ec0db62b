/*
 * Wraps LoginViewModel.requestAgreement as a callback; wrappers of one view model compare equal.
 */
package app.nav

import app.login2.LoginViewModel

data class ClosePhoneRef(private val viewModel: LoginViewModel) : () -> Unit {
        override operator fun invoke() = viewModel.requestAgreement()
    }
