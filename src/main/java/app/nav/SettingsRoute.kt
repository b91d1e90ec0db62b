/*
 * Renders the settings screen as a destination, backed by a view model made through the settings
 * factory. The view model's redirect flag drives a one-way jump to splash. Saving state, current
 * state and submit flow into the screen, and back presses go through handleBackTarget.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.ui.settings.SettingsScreen
import app.ui.settings.SettingsViewModel

class SettingsRoute(
    private val _controller: NavHostController,
    private val _container: AppContainer,
) {
    @Composable
    fun content(_scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm: SettingsViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner. current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = SettingsViewModelFactory(_container)
        )
        // Keyed on the flag, so the effect restarts whenever it changes; a false value does
        // nothing.
        LaunchedEffect(vm.shouldRedirectToSplash) {
            if (vm.shouldRedirectToSplash) {
                // Clear the whole back stack before showing the splash screen.
                _controller.navigate("splash") {
                    // The inclusive pop also removes the graph's own entry, so splash is left
                    // alone on the stack.
                    popUpTo(_controller.graph.id) { inclusive = true }
                }
            }
        }
        SettingsScreen(
            isSaving = vm.isSaving,
            {
                handleBackTarget(_controller, "settings", _container.session.token, _container.store.userId)
            },
            onSubmit = vm::submit,
            state = vm.state,
        )
    }
}
