/*
 * The graph's daily sign-in: the calendar route's content on the sign-in entry of the stack.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.SignInScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("signIn") }
    remember(navController, container) { CalendarRouteContent(navController, container) }.styledContent(this, entry)
}
