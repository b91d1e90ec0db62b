/*
 * Shows ReferrerBindingContent for an InviteViewModel2 as the body of a navigation destination.
 * Invites reload on every resume. Continue passes the stored route to navigateMountedRoute, and
 * Back replaces the whole back stack with splash.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import app.startup.AppContainer
import app.invite.InviteViewModel2
import app.invite.ReferrerBindingContent

/**
 * A class with a function type, so an instance can be passed directly as a destination's content
 * lambda.
 */
internal class SplashRouteComposable2(
    private val controller: NavHostController,
    private val routes: Set<String>,
    private val route: String,
    private val appContainer: AppContainer,
) : AnimatedContentScope.(NavBackStackEntry) -> Unit {
    @Suppress("ComposableNaming")
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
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
        ReferrerBindingContent(
            state = vm.state,
            onCodeChange = ::ChangeCodeFunction.invoke(vm),
            onBind = ::BindFunction.invoke(vm),
            onRefresh = ::RefreshFunction.invoke(vm),
            onLogout = ::LogoutFunction.invoke(vm),
            onContinue = { navigateToRoute(route, controller, routes) },
            onBack = { navigateToSplash(controller) },
        )
    }

    private fun navigateToRoute(route: String, controller: NavHostController, routes: Set<String>) {
        navigateMountedRoute(controller, routes, route)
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
