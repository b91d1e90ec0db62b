/*
 * Hosts a channel screen: it gets an AgentViewModel from a factory over the shared AppServices,
 * reloads that model on resume while its state is not loaded, and renders ChannelScreen with two
 * navigation callbacks and a reward-loading flag taken from the current token.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.model.BlockKind
import app.startup.AppServices
import app.ui.channel.AgentViewModel
import app.ui.channel.ChannelScreen
import app.ui.channel.isLoaded

internal class InviteDestination(
    private val controller: NavHostController,
    private val appServices: AppServices
) {

    @Composable
    fun composeInvite(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A new factory is built on every recomposition, but viewModel only uses it when no
        // AgentViewModel exists yet in the current owner, so the same instance survives
        // recompositions.
        val factory = RouteViewModelFactory(this.appServices)
        val vm: AgentViewModel = viewModel(factory = factory)

        // Fires on every ON_RESUME, the first included, so returning to this screen retries
        // loading until the state reports loaded.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            resumeIfNeeded(vm)
        }

        ChannelScreen(
            vm = vm,
            onInvite = { navigateToInvite(controller) },
            onBack = { navigateToTarget(appServices, controller) },
            isEditable = !appServices.tokenSource.currentToken().isBlocked(BlockKind.Invite)
        )
    }

    companion object {
        private fun navigateToInvite(controller: NavHostController) {
            // Plain navigate with default options pushes a new "invite" entry even when the top
            // entry already has that route.
            controller.navigate("invite")
        }

        private fun navigateToTarget(appServices: AppServices, controller: NavHostController) {
            val configure = appServices.remoteConfig.settings()
            val routeToken = appServices.tokenSource.currentToken()
            // routeName is left at its default
            navigateBackOrFallback(
                controller = controller,
                configure = configure,
                routeToken = routeToken
            )
        }

        private fun resumeIfNeeded(vm: AgentViewModel) {
            if (!vm.state.isLoaded()) {
                vm.reloadState()
            }
        }
    }

}
