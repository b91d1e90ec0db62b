/*
 * Creates a WalletViewModel, imported under the alias UiState, from the container and ignores
 * modelClass and extras. A request for another type fails only where the result is used as that
 * type.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.wallet.WalletViewModel as UiState

class WalletViewModelFactory(private val container: AppContainer) :
    ViewModelProvider.Factory {
    override fun <TViewModel : ViewModel> create(
        modelClass: Class<TViewModel>,
        extras: CreationExtras
    ): TViewModel {
        @Suppress("UNCHECKED_CAST")
        return UiState(container) as TViewModel
    }
}
