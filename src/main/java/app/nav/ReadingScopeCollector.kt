package app.nav

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import app.reader.ReadingListViewModel

class ReadingScopeCollector(
  private val scopeRequest: State<String?>,
  private val viewModel: ReadingListViewModel,
  private val backStackEntry: NavBackStackEntry,
) {
  // Applies a pending scope request, then clears it from the saved state.
  fun collect() {
    val value = scopeRequest.value
    if (value != null) {
      viewModel.selectScope(value)
      // Clearing the key stops the same request from being applied again on the next collect.
      backStackEntry.savedStateHandle.set<String>("readingScopeRequest", null)
    }
  }
}
