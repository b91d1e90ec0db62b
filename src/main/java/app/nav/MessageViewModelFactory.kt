/*
 * Builds WelfareViewModel instances from the shared AppContainer for the lifecycle view model
 * provider.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.discover.WelfareViewModel
import app.startup.AppContainer

internal class MessageViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // modelClass is ignored, so every request yields a WelfareViewModel and callers must ask
        // for that type.
        return WelfareViewModel(container) as T
    }
}
