/*
 * Routes of the login area that the graph opens: WeChat, phone and one-click login, on the
 * account the graph holds and the status code of the last reply.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.model.AppMe
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.WechatLoginScreen(
    container: AppContainer,
    navController: NavHostController,
    routes: Set<String>,
    startRoute: String,
    userState: State<AppMe?>,
    counterState: State<Int?>,
) {
    // Read once, while the login entry is on the stack; it stays the key after a login leaves it.
    val entry = remember(navController) { navController.getBackStackEntry("wechatLogin") }
    AppNavLoginContent(entry, container, navController, routes, startRoute, userState.value, counterState.value)
}
