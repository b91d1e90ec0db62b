/*
 * Creates a SearchViewModel from the app container whatever class is requested. Because modelClass
 * is ignored and the result is cast, this factory must only be used to request SearchViewModel.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.di.AppContainer
import app.ui.shop.SearchViewModel

class SearchViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return SearchViewModel(container) as T
    }
}
