/*
 * Builds an AppStateViewModel from the shared app services for any view model request.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.login2.AppStateViewModel
import app.startup.AppServices

internal class BindViewModelFactory(
    private val services: AppServices,
) : ViewModelProvider.Factory {
    /**
     * Both modelClass and extras are ignored. The unchecked cast holds only when T is
     * AppStateViewModel or one of its supertypes.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T = AppStateViewModel(services) as T
}
