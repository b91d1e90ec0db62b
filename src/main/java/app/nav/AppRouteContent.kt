/*
 * Renders a screen backed by an AppStateViewModel and wires each user action to one view model
 * method. On every resume the view model reloads unless its state is already ready. Going back
 * calls navigateToRoute with the event log and token read from the container at click time.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.login2.AppStateViewModel
import app.login2.NavScaffold
import app.startup.AppContainer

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
        // once navState.isReady is true, so coming back to a loaded screen does not fetch again.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            loadOnResume(appState)
        }

        NavScaffold(
            state = appState.navState,
            onWxBindClick = { appState.requestWxBind() },
            onRebindCancel = { appState.dismissWxRebindConfirm() },
            onRebindConfirm = { appState.confirmWxRebind() },
            onMockAuthCancel = { appState.dismissMockAuth() },
            onMockAuthConfirm = { appState.confirmMockAuth() },
            onDismissBindSuccess = { appState.dismissSuccess() },
            onConsumeMessage = { appState.consumeMessage() },
            onNavigateBack = { navigate(controller, container) },
            onNavigateToWechatForward = null,
            onUnbindClick = { appState.requestUnbind() },
            onUnbindCancel = { appState.dismissUnbind() },
            onUnbindConfirm = { appState.unbind() },
            onReload = { appState.reload() }
        )
    }

    companion object {
        private fun loadOnResume(appState: AppStateViewModel) {
            if (!appState.navState.isReady) {
                appState.reload()
            }
        }

        private fun navigate(controller: NavHostController, container: AppContainer) {
            controller.navigateToRoute(
                eventLog = container.remoteConfig.eventLog,
                token = container.tokenSource.token
            )
        }
    }
}
