/*
 * Builds an InviteViewModel for any requested class, giving it the container and a supplier that
 * reads the shared State on each call, so the model sees later bundle updates.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.di.AppContainer
import app.invite.InviteViewModel

internal class StateViewModelFactory(
    private val container: AppContainer,
    private val state: State<*>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = InviteViewModel(
        container = container,
        sessionProvider = StateValueSupplier(state = state),
    ) as T
}
