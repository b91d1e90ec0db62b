/*
 * Hosts the addresses screen as the body of a navigation destination. Its single callback leaves
 * the screen through navigateBackOrHome, passing the current home route and token state.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.shop.addressesScreen

internal class ReturnHomeComposable(
    private val controller: NavHostController,
    private val appContainer: AppContainer,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Suppress("ComposableNaming")
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        addressesScreen {
            navigateToStart(controller, appContainer)
        }
    }

    /**
     * Both values are read when the callback runs, not at composition, so the latest remote config
     * and token state decide where the user lands.
     */
    private fun navigateToStart(controller: NavHostController, appContainer: AppContainer) {
        // The first route parameter keeps its default value.
        controller.navigateBackOrHome(
            homeRoute = appContainer.remoteConfig.homeRoute(),
            tokenValid = appContainer.tokenSource.hasValidToken(),
        )
    }
}
