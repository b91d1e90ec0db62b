/*
 * Renders the invite screen for a navigation destination by reading the resource bundle from
 * composition, getting an InviteViewModel keyed by the bundle's account id, and wiring that model
 * and the nav controller into the screen's callbacks. The bundle is also held in an updated State,
 * which the factory passes to the view model through StateValueSupplier. This lets the model read
 * the current bundle whenever it asks, not the bundle it was created with. Each resume event calls
 * vm.resume, and the refresh indicator's retry reloads the model.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.config.LocalResourceBundle
import app.di.AppContainer
import app.invite.InviteScreen
import app.invite.InviteViewModel
import app.model.ResourceBundle
import app.ui.components.RefreshIndicator

internal class LoginRouteContent(
    private val controller: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        showLoginRoute(
            scope = scope,
            entry = entry,
        )
    }

    @Suppress("ComposableNaming", "FunctionName")
    @Composable
    fun showLoginRoute(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // rememberUpdatedState keeps one State object across recompositions while its value tracks
        // the latest bundle, and the view model, created once per key, reads it lazily.
        val state = rememberUpdatedState(LocalResourceBundle.current)
        val bundle = LocalResourceBundle.current
        // A null account or id gives a null key, so all sessions without an id share one view
        // model.
        val s = bundle.account()?.id()
        // Keyed by the account id, so another account gets its own view model.
        val vm = viewModel<InviteViewModel>(
            key = s,
            factory = StateViewModelFactory(
                container = container,
                state = state,
            ),
        )
        // The lambda is keyed on vm, so it is rebuilt only when a different account key yields a
        // different view model.
        val onResume = remember(vm) { { handleResume(vm) } }
        LifecycleEventEffect(
            event = Lifecycle.Event.ON_RESUME,
            onEvent = onResume,
        )
        val onRetry = remember(vm) { { handleRetry(vm) } }
        RefreshIndicator(onRetry)
        val inviteState = vm.state
        val onClaim = remember(vm) { ApplyFunction(vm = vm) }
        val onDetail = remember(controller) { { navigateToInviteDetail(controller) } }
        val onWechatLogin = remember(controller) { { navigateToWechatLogin(controller) } }
        val onOpenMain = remember(controller, container) { { controller.openMainRoute(container) } }
        val onLoad = remember(vm) { LoadFunction(vm = vm) }
        InviteScreen(
            inviteState,
            onClaim,
            onDetail,
            onWechatLogin,
            onOpenMain,
            onLoad,
        )
    }

    companion object {
        fun currentSession(state: State<*>): ResourceBundle = state.readSession()

        /**
         * Fails with a cast exception unless the state's value is a non-null ResourceBundle.
         */
        private fun State<*>.readSession(): ResourceBundle = this.value as ResourceBundle

        private fun navigateToWechatLogin(controller: NavHostController) = controller.navigate("wechatLogin")

        private fun NavHostController.openMainRoute(container: AppContainer) {
            navigateTopLevel(
                route = container.navConfig().homeRoute(),
                args = container.navSettings().homeArgs(),
            )
        }

        private fun handleResume(vm: InviteViewModel) {
            vm.resume()
        }

        private fun handleRetry(vm: InviteViewModel) {
            vm.load()
        }

        private fun navigateToInviteDetail(controller: NavHostController) = controller.navigate("inviteDetail")
    }
}
