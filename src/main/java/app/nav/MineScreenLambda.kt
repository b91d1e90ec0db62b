/*
 * Renders the Mine tab destination. The returned composable lambda gets an UpdateViewModel through
 * NavViewModelFactory and shows a TabScaffold with the Mine content type. The scaffold holds
 * AppNavHostContent, and both share the one controller and route set.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.mine.UpdateViewModel
import app.startup.AppContainer
import app.ui.components.ContentType
import app.ui.components.TabScaffold

fun MineScreenLambda(
    controller: NavHostController,
    routeSet: Set<String>,
    appContainer: AppContainer,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { _ ->
        val mineViewModel: UpdateViewModel = viewModel { UpdateViewModel(appContainer) }
        TabScaffold(
            selected = ContentType.Mine,
            onSelectedChange = { nextType ->
                navigateTab(routeSet, controller, tabRouteName(nextType))
            },
            content = {
                AppNavHostContent(
                    mineViewModel = mineViewModel,
                    controller = controller,
                    topLevelRoutes = routeSet,
                )
            },
        )
    }
}
