/*
 * Renders a screen backed by an AppStateViewModel and wires each user action to one view model
 * method. On every resume the view model reloads unless its state is already ready. Going back
 * calls navigateBack with the brand style and feature flags read from the container at click time.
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
import app.login2.AppStateViewModel
import app.model.BrandStyle
import app.startup.AppContainer
import wechatlogin.BindWechatScreen

/**
 * 授权管理路由内容，包含页面渲染和交互处理。
 */
class AppRouteContent(
    private val controller: NavHostController,
    private val container: AppContainer
) {

    @Composable
    fun styledContent(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // viewModel() keeps one instance per ViewModelStoreOwner, so the factory runs only on
        // first creation and recompositions reuse the same object.
        val appState = viewModel<AppStateViewModel>(
            factory = BindViewModelFactory(container)
        )

        // Runs on every ON_RESUME, the first start included, and loadOnResume skips the reload
        // once navState.isStatusReady is true, so coming back to a loaded screen does not fetch again.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            loadOnResume(appState)
        }

        BindWechatScreen(
            state = appState.navState,
            onRequestWxBind = { appState.requestWxBind() },
            onDismissWxRebindConfirm = { appState.dismissWxRebindConfirm() },
            onConfirmWxRebind = { appState.confirmWxRebind() },
            onDismissMockAuth = { appState.dismissMockAuth() },
            onConfirmMockAuth = { appState.confirmMockAuth() },
            onDismissSuccess = { appState.dismissSuccess() },
            onConsumeMessage = { appState.consumeMessage() },
            onBack = { navigate(controller, container) },
            onRequestUnbind = { appState.requestUnbind() },
            onDismissUnbind = { appState.dismissUnbind() },
            onUnbind = { appState.unbind() },
            onRetry = { appState.reload() }
        )
    }

    companion object {
        private fun loadOnResume(appState: AppStateViewModel) {
            if (!appState.navState.isStatusReady) {
                appState.reload()
            }
        }

        private fun navigate(controller: NavHostController, container: AppContainer) {
            controller.navigateBack(
                modules = container.remoteConfig.style ?: BrandStyle.DEFAULT,
                gate = container.tokenSource.featureSet
            )
        }
    }
}

/** The graph's bindWechat route: the adapter above, drawn for the bindWechat entry of the back stack. */
@Composable
internal fun AnimatedContentScope.BindWechatScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("bindWechat") }
    AppRouteContent(navController, container).styledContent(this, entry)
}
