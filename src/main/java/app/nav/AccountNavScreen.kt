/*
 * Shows the invite screen for the current account node and links its actions to navigation. It
 * gets a view model scoped to the back stack entry, refreshes it on each resume and reloads it
 * from the callback effect. The screen reads the view model's state, while taps open the detail,
 * login or remote-configured login routes.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.invite.InviteScreenContent
import app.invite.InviteViewModel3
import app.ui.LocalBrandStyle
import app.ui.components.CallbackEffect

class AccountNavScreen(
    private val controller: NavHostController,
    private val container: app.startup.AppContainer
) {
    @Composable
    fun Content(scopeState: androidx.compose.animation.AnimatedContentScope, context: NavBackStackEntry) {
        // Wrapping the theme in updated state lets the factory-built view model read the latest
        // theme, not only the value present when it was created.
        val brandStyleState = rememberUpdatedState(LocalBrandStyle.current)
        val brandStyle = LocalBrandStyle.current
        val accountNode = brandStyle?.findNodeByPrefix()
        // One view model per account node, keyed by its path
        val viewModel: InviteViewModel3 = viewModel(
            factory = PagedViewModelFactory(container, brandStyleState),
            key = accountNode?.path
        )
        // ON_RESUME also fires on the first resume, so a refresh runs on entry and again each time
        // the screen returns to the foreground.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            viewModel.refresh()
        }
        CallbackEffect {
            viewModel.reload()
        }
        InviteScreenContent(
            state = viewModel.state,
            onTapDetail = { controller.navigate("inviteDetail") },
            onTapLogin = { controller.navigate("wechatLogin") },
            onTapUser = {
                controller.navigateToRouteWithSource(
                    route = container.remoteConfig.loginRoute(),
                    source = container.tokenSource.currentSource()
                )
            },
            onLoadMore = viewModel::loadMore,
            onRefresh = viewModel::reload
        )
    }
}
