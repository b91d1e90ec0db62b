/*
 * Shows the account-deletion screen and moves to the login route once the logout view model
 * reports it is logged out. The LogoutViewModel comes from SubmitViewModelFactory, and the logout
 * button calls logout through SubmitFunction. Back navigation falls back to the settings route,
 * using the container's brand style and the session's features. The graph's DeleteAccountScreen
 * below renders it on the route's entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.settings.AccountDeletionScreen
import app.ui.settings.LogoutViewModel

internal class SettingsScreenContent2(
    private val controller: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    fun AnimatedContentScope.renderSettings(
        entry: NavBackStackEntry,
    ) {
        val viewModel: LogoutViewModel = viewModel(factory = SubmitViewModelFactory(container))
        val isLoggedOut = viewModel.isLoggedOut
        // The effect is keyed on the flag, so it restarts when the flag changes. The body reads
        // the flag again and navigates only when it is true.
        LaunchedEffect(isLoggedOut) {
            if (viewModel.isLoggedOut) {
                controller.navigate("wechatLogin") {
                    // Popping inclusively up to the graph's root clears the whole back stack, so
                    // pressing back on the login screen cannot return here.
                    popUpTo(controller.graph.id) {
                        inclusive = true
                    }
                }
            }
        }
        AccountDeletionScreen(
            deleting = viewModel.isLoggingOut,
            onBack = { navigateToSettings(controller, container) },
            onConfirm = SubmitFunction(viewModel),
            errorMessage = viewModel.errorMessage,
        )
    }

    private fun navigateToSettings(
        controller: NavHostController,
        container: AppContainer,
    ) {
        // The config and token are read when back is pressed, not when the screen was composed.
        controller.navigateBack("settings", container.remoteConfig.style, container.tokenSource.featureSet)
    }
}

/** The graph's deleteAccount route: the adapter above on the route's own entry. */
@Composable
internal fun AnimatedContentScope.DeleteAccountScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("deleteAccount") }
    with(SettingsScreenContent2(navController, container)) { renderSettings(entry) }
}
