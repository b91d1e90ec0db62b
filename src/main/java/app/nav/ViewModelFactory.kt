/*
 * Ignores the requested model class and the creation extras, always building an InviteViewModel2
 * from the AppServices container and casting it to the requested type T.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.invite.InviteViewModel2
import app.startup.AppServices

class ViewModelFactory(
    private val container: AppServices
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return InviteViewModel2(container) as T
    }
}
