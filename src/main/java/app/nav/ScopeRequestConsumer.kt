/*
 * Passes a scope request saved on a navigation back stack entry to the results view model.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import app.ui.reading.ResultsViewModel

// Applies a pending scope request once, then clears it from the saved state.
internal fun scopeRequestConsumer(
    state: State<String?>,
    viewModel: ResultsViewModel,
    entry: NavBackStackEntry
) {
    state.value?.let { requested ->
        viewModel.setScope(requested)
        // The scope is selected before the key is reset, and a null state value skips both steps.
        entry.savedStateHandle.set<String?>("readingScopeRequest", null)
    }
}
