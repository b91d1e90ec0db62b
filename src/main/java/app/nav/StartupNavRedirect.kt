/*
 * Decides whether the current screen must be replaced by the login or referrer-binding screen. It
 * reads the current route and an error code from Compose State. With no code it uses the profile
 * already held in destinationState; with a code it re-syncs the profile through the session
 * service, and clears the API client's error code once that sync returns a profile. The splash
 * route never redirects.
 */
package app.nav

import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.model.AppMe
import app.startup.AppContainer
import app.startup.LoadResult

class StartupNavRedirect(
    private val container: AppContainer,
    private val navController: NavHostController,
    private val backStackEntry: State<NavBackStackEntry?>,
    private val code: State<Int?>,
    private val destinationState: State<AppMe?>
) {
    suspend fun redirect() {
        val entry = backStackEntry.value ?: return
        val route = entry.destination?.route ?: return
        if (route == "splash") return

        val resolvedCode = code.value
        val me: AppMe? = if (resolvedCode == null) {
            destinationState.value
        } else {
            (container.sessionService.syncProfile() as? LoadResult.Success<*>)?.data as AppMe?
        }
        if (resolvedCode != null && me != null) {
            container.apiClient.statusState.value = null
        }

        // Routes that belong to the login / binding flow themselves never redirect
        val flowRoutes = setOf(
            "wechatLogin", "bindPhone", "bindWechat", "bindReferrer", "feedback",
            "feedbackNew", "feedback/{id}"
        )
        // Branches are checked in order, so a flow route blocks every redirect, and codes 20012
        // and 20013 outrank the profile's entryAccess flags. Among those flags, login comes before
        // referrer.
        val dst = when {
            route in flowRoutes -> null
            resolvedCode == 20012 -> "wechatLogin"
            resolvedCode == 20013 -> "bindReferrer"
            me?.id == container.storage.userId -> when {
                me?.entryAccess?.loginRequired == true -> "wechatLogin"
                me?.entryAccess?.referrerRequired == true -> "bindReferrer"
                else -> null
            }
            else -> null
        }
        // launchSingleTop keeps repeated calls from stacking a second copy of the target when it
        // is already on top.
        if (dst != null) navController.navigate(dst) {
            launchSingleTop = true
        }
    }

}
