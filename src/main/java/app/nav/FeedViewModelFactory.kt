/*
 * Builds an InviteViewModel from the app container for every request, whatever class is asked for,
 * so it fits only requests for InviteViewModel.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.invite.InviteViewModel
import app.startup.AppContainer

class FeedViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        @Suppress("UNCHECKED_CAST")
        return InviteViewModel(container) as T
    }
}
