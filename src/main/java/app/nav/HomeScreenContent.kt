/*
 * Renders the home tab for a navigation destination. It obtains the home and welfare view models
 * through their factories, then wraps the shared NavGraphContent in a TabScaffold with Home marked
 * selected. Tab presses go through applyHomeState, which turns the chosen ContentType into a route
 * name and navigates among the mounted tabs. The constructor values are held for the object's
 * lifetime and passed into every render.
 */
package app.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.discover.HomeViewModel
import app.discover.WelfareViewModel
import app.reward.RewardBoxController
import app.startup.AppContainer
import app.ui.components.ContentType
import androidx.compose.runtime.remember
import app.ui.components.NotifyState
import app.ui.components.TabScaffold

internal class HomeScreenContent(
    private val controller: NavHostController,
    private val tabs: Set<String>,
    private val container: AppContainer,
    private val ad: RewardBoxController,
    private val context: Context,
    private val notify: NotifyState,
) {
    @Composable
    fun AnimatedContentScope.renderHome(
        entry: NavBackStackEntry,
    ) {
        // viewModel() scopes each instance to the current view model store owner, so recomposition
        // reuses the same instances instead of calling the factories' create again.
        val homeViewModel: HomeViewModel = viewModel(factory = NavViewModelFactory(container))
        val welfareViewModel: WelfareViewModel = viewModel(factory =
            MessageViewModelFactory(container))
        TabScaffold(
            selected = ContentType.Home,
            onSelectedChange = { type -> applyHomeState(controller, tabs, type) },
            content = {
                NavGraphContent(
                    homeViewModel,
                    welfareViewModel,
                    ad,
                    controller,
                    tabs,
                    this,
                    context,
                    notify,
                ).Content()
            },
        )
    }

    private fun applyHomeState(
        controller: NavHostController,
        tabs: Set<String>,
        type: ContentType,
    ) {
        // The route comes from tabRouteName, and tabs limits navigateTab to the mounted tab set.
        navigateTab(tabs, controller, tabRouteName(type))
    }
}

/** The graph's home route: the adapter above, drawn for the home entry of the back stack. */
@Composable
internal fun AnimatedContentScope.HomeScreen(
    controller: NavHostController,
    tabs: Set<String>,
    container: AppContainer,
    ad: RewardBoxController,
    context: Context,
    notify: NotifyState,
) {
    val entry = remember(controller) { controller.getBackStackEntry("home") }
    with(HomeScreenContent(controller, tabs, container, ad, context, notify)) { renderHome(entry) }
}
