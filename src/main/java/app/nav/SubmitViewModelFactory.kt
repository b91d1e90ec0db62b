/*
 * Builds LogoutViewModel instances from the shared AppContainer for the lifecycle view model
 * provider.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.ui.settings.LogoutViewModel

internal class SubmitViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass is ignored, so every request yields a LogoutViewModel and callers must ask
        // for that type.
        return LogoutViewModel(container) as T
    }
}
