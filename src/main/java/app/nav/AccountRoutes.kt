/*
 * Routes of the account pages that the graph opens: the profile editor, the about page and a
 * support source's contacts, each drawn by its adapter for the route's back stack entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.support.SupportContactsScreen
import app.ui.support.SupportContactsViewModel

@Composable
internal fun AnimatedContentScope.ProfileEditScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("profileEdit") }
    AccountDestination(navController, container).Content(this, entry)
}

@Composable
internal fun AnimatedContentScope.AboutScreen(container: AppContainer, navController: NavHostController) {
    val entry = remember(navController) { navController.getBackStackEntry("about") }
    with(FeedbackRouteContent(container, navController)) { composeFeedbackScreen(entry) }
}

@Composable
internal fun SupportContactsScreen(navController: NavHostController, container: AppContainer, backStackEntry: NavBackStackEntry) {
    val source = backStackEntry.arguments?.getString("source").orEmpty()
    val vm: SupportContactsViewModel = viewModel(key = "supportContacts/$source") { SupportContactsViewModel(container, source) }
    SupportContactsScreen(vm, onBack = { navController.popBackStack() })
}
