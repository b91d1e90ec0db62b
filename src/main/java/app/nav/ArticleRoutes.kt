/*
 * The article page of the graph: the route's entry handed to the article destination, which
 * builds the article's view model and its screen body.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.ArticleScreen(navController: NavHostController, container: AppContainer, backStackEntry: NavBackStackEntry) {
    val destination = remember(navController, container) { ReadingDestination(navController, container) }
    destination.composeReading(this, backStackEntry)
}
