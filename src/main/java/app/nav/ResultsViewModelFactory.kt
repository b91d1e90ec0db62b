/*
 * Builds ResultsViewModel instances for a ViewModelProvider, giving each the services container
 * and a lambda over the surface state.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.model.BrandStyle
import app.startup.AppServices
import app.ui.reading.ResultsViewModel

internal class ResultsViewModelFactory(
    private val container: AppServices,
    private val state: State<BrandStyle>
) : ViewModelProvider.Factory {
    /**
     * Every request yields a ResultsViewModel whatever modelClass is, and the lambda reads
     * state.value on each call rather than once.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras
    ): T = ResultsViewModel(container) { state.value } as T
}
