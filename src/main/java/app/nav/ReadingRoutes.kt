/*
 * The reading routes of the graph: the reading tab through ReadingEntryContent on its own entry,
 * and the liked articles, through the favourites screen with its view model. Articles open through
 * the safe navigation.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.ContentType
import app.ui.reading.ReadingFavoritesViewModel

@Composable
internal fun AnimatedContentScope.ReadingScreen(
    navController: NavHostController,
    container: AppContainer,
    tabRoutes: Set<ContentType>,
    routes: Set<String>,
) {
    val entry = remember(navController) { navController.getBackStackEntry("reading") }
    with(ReadingEntryContent(navController, container, tabRoutes, routes)) { renderReadingScreen(entry) }
}

@Composable
internal fun ReadingFavoritesScreen(navController: NavHostController, container: AppContainer) {
    app.ui.reading.ReadingFavoritesScreen(
        vm = viewModel { ReadingFavoritesViewModel(container) },
        onBack = { navController.popBackStack() },
        onOpenArticle = { id -> navController.navigateSafely(RoutePaths.articleRoute(id)) },
    )
}
