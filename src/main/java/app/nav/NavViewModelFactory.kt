/*
 * Builds HomeViewModel instances from the shared AppContainer for the lifecycle view model
 * provider.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.discover.HomeViewModel
import app.startup.AppContainer

internal class NavViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass is ignored, so every request yields a HomeViewModel and callers must ask for
        // that type.
        return HomeViewModel(container) as T
    }
}
