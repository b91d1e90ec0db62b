/*
 * Builds a FamilyViewModel for whatever class is requested, from the services and a
 * GroupStateProvider over the given state.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppServices
import app.ui.family.FamilyViewModel

class GroupViewModelFactory(
    private val services: AppServices,
    private val state: State<Any>,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The provider holds the State object, not its value, so the model sees later updates.
        val provider = GroupStateProvider(state)
        @Suppress("UNCHECKED_CAST")
        return FamilyViewModel(services, provider) as T
    }
}
