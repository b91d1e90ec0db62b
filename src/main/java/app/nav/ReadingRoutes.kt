/*
 * The reading routes of the graph: the liked articles, through the favourites screen with its view
 * model. Articles open through the safe navigation.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.reading.ReadingFavoritesViewModel

@Composable
internal fun ReadingFavoritesScreen(navController: NavHostController, container: AppContainer) {
    app.ui.reading.ReadingFavoritesScreen(
        vm = viewModel { ReadingFavoritesViewModel(container) },
        onBack = { navController.popBackStack() },
        onOpenArticle = { id -> navController.navigateSafely(RoutePaths.articleRoute(id)) },
    )
}
