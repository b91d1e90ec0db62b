/*
 * Wraps LoginViewModel.load as a no-argument callback; wrappers of one view model compare equal.
 */
package app.nav

import app.login2.LoginViewModel

data class LoadRef(private val viewModel: LoginViewModel) : () -> Unit {
        override operator fun invoke() = viewModel.load()
    }
