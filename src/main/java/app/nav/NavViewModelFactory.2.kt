/*
 * Supplies view models to the navigation layer, always building a new UpdateViewModel from the
 * shared services.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppServices
import app.mine.UpdateViewModel

/** Creates an [UpdateViewModel] backed by the given [AppServices]. */
class NavViewModelFactory(
    private val services: AppServices,
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked, so requesting any other class fails where the caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras,
    ): T = UpdateViewModel(services) as T
}
