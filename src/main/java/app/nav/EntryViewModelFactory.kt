/*
 * Supplies view models for the login route, each built from the app container.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import identity.IdentityViewModel

class EntryViewModelFactory(private val _container: AppContainer) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Ignores modelClass and extras: every request yields a new IdentityViewModel, cast
        // unchecked to T.
        return IdentityViewModel(_container) as T
    }
}
