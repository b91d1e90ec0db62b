/*
 * Shows a back-stack route: invoke reads the optional "id" argument, gets a BackStackViewModel
 * built by ParamViewModelFactory with the container and tag, and hands it to PopBackHandler.
 * Closing pops the back stack. Opening a detail navigates with launchSingleTop, so a repeated
 * route already on top is not stacked twice.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.backstack.BackStackViewModel
import app.backstack.PopBackHandler
import app.di.AppContainer

internal class BackStackPopContent(
    private val navController: NavHostController,
    private val appContainer: AppContainer,
    private val tag: String
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id")
        val vm: BackStackViewModel = viewModel(factory = ParamViewModelFactory(appContainer, tag, id))
        PopBackHandler(
            vm = vm,
            onClose = { navController.popBackStack() },
            onOpenDetail = { route -> navController.navigate(route) { launchSingleTop = true } },
        )
    }
}
