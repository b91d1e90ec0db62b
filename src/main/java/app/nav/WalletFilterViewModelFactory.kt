package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.wallet.WalletTxViewModel

class WalletFilterViewModelFactory(private val container: AppContainer) :
    ViewModelProvider.Factory {
    /**
     * Ignores modelClass and extras and always builds WalletTxViewModel. Within one owner, this and
     * ListViewModelFactory share a single instance.
     */
    override fun <TViewModel : ViewModel> create(
        modelClass: Class<TViewModel>,
        extras: CreationExtras
    ): TViewModel {
        @Suppress("UNCHECKED_CAST")
        return WalletTxViewModel(container) as TViewModel
    }
}
