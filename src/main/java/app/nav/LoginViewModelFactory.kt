/*
 * Gives ViewModelProvider a way to build a LoginViewModel from the shared AppContainer.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.login2.LoginViewModel
import app.startup.AppContainer

class LoginViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass and extras are ignored, so the result is always a LoginViewModel cast to T.
        @Suppress("UNCHECKED_CAST")
        return LoginViewModel(container) as T
    }
}
