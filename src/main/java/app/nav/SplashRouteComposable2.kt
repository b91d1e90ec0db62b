/*
 * Shows ReferrerBindingScreen for an InviteViewModel2 as the body of a navigation destination.
 * Invites reload on every resume. Continue passes the stored route to navigateTab, and
 * a logout replaces the whole back stack with splash.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import app.startup.AppContainer
import app.invite.InviteViewModel2
import app.invite.ReferrerBindingScreen

/**
 * Draws a destination's content; BindReferrerScreen below hands it the graph's route entry.
 */
internal class SplashRouteComposable2(
    private val controller: NavHostController,
    private val routes: Set<String>,
    private val route: String,
    private val appContainer: AppContainer,
) {
    @Suppress("ComposableNaming")
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val controller = controller
        val routes = routes
        val route = route
        val appContainer = appContainer
        // viewModel scopes the instance to the current store owner, so the factory runs only once
        // and recompositions get the same InviteViewModel2.
        val vm: InviteViewModel2 = viewModel(factory = ViewModelFactory(appContainer))
        // Fires on every ON_RESUME, so returning to this screen from elsewhere fetches the invites
        // again.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshOnResume(vm) }
        ReferrerBindingScreen(
            state = vm.state,
            onCode = vm::onPhoneInput,
            onBind = vm::sendInvite,
            onRetry = vm::refreshInvites,
            onLogout = vm::clearAccount,
            onComplete = { navigateToRoute(route, controller, routes) },
            onLoggedOut = { navigateToSplash(controller) },
        )
    }

    private fun navigateToRoute(route: String, controller: NavHostController, routes: Set<String>) {
        navigateTab(routes, controller, route)
    }

    private fun refreshOnResume(vm: InviteViewModel2) {
        vm.refreshInvites()
    }

    private fun popUpToGraph(controller: NavHostController, builder: NavOptionsBuilder) {
        // Popping up to the graph's own id with inclusive set to true clears every entry, so the
        // new destination is left alone on the stack.
        builder.popUpTo(controller.graph.id) {
            inclusive = true
        }
    }

    private fun navigateToSplash(controller: NavHostController) {
        controller.navigate("splash") {
            popUpToGraph(controller, this)
        }
    }
}

/** The graph's bindReferrer route: the adapter above, drawn for the route's back stack entry. */
@Composable
internal fun AnimatedContentScope.BindReferrerScreen(
    controller: NavHostController,
    routes: Set<String>,
    route: String,
    appContainer: AppContainer,
) {
    val entry = remember(controller) { controller.getBackStackEntry("bindReferrer") }
    SplashRouteComposable2(controller, routes, route, appContainer).invoke(this, entry)
}
