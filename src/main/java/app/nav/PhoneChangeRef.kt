/*
 * Wraps LoginViewModel.setPhoneNumber as a String callback; wrappers of one view model compare
 * equal.
 */
package app.nav

import app.login2.LoginViewModel

data class PhoneChangeRef(private val viewModel: LoginViewModel) : (String) -> Unit {
        override operator fun invoke(value: String) = viewModel.setPhoneNumber(value)
    }
