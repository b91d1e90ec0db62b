/*
 * Builds a ListViewModel from the app container on every create call, ignoring the requested class
 * and extras, so the result only fits a request for ListViewModel.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.di.AppContainer
import app.invite.ListViewModel

internal class ListViewModelFactory(
    private val container: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = ListViewModel(container = container) as T
}
