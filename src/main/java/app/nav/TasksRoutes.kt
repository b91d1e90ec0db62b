/*
 * The task tab of the graph: the mounted tab routes read as the tabs they name, handed with the
 * graph's tabs to the task screen's adapter.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.ContentType

@Composable
internal fun AnimatedContentScope.TasksScreen(
    tabRoutes: Set<ContentType>,
    navController: NavHostController,
    routes: Set<String>,
    container: AppContainer,
) {
    // Looked up once per controller by route; getBackStackEntry throws if no "tasks" entry is on
    // the stack.
    val entry = remember(navController) { navController.getBackStackEntry("tasks") }
    // Keeps each ContentType whose tabRouteName is among the mounted routes, in declaration order;
    // a type whose route is not mounted is left out.
    val visibleTabs = ContentType.entries.filter { tabRouteName(it) in routes }.toSet()
    // Both tabRoutes and the filtered tabs go to the adapter.
    TaskScreenContent(tabRoutes, navController, visibleTabs, container).renderScreen(this, entry)
}

@Composable
internal fun AnimatedContentScope.TaskSearchScreen(container: AppContainer, navController: NavHostController) {
    val entry = remember(navController) { navController.getBackStackEntry("task-search") }
    SettingsNavContent(container, navController).Content(this, entry)
}

@Composable
internal fun AnimatedContentScope.TaskDetailScreen(
    navController: NavHostController,
    container: AppContainer,
    backStackEntry: NavBackStackEntry,
) {
    // The detail takes the entry the graph passes in instead of a lookup by route.
    TaskRouteContent(navController, container).renderContent(this, backStackEntry)
}
