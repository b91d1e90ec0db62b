/*
 * Supplies InviteViewModel3 for whatever class is requested, building it with the container and a
 * lambda that reads state.value on each call, so the view model sees the current config rather
 * than a snapshot.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.invite.InviteViewModel3
import app.model.BrandStyle
import app.startup.AppContainer

internal class PagedViewModelFactory(
    private val container: AppContainer,
    private val state: State<BrandStyle?>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        InviteViewModel3(container) { state.value ?: BrandStyle.DEFAULT } as T
}
