/*
 * Renders the binding screen inside a navigation destination by getting a BindingViewModel from
 * the current ViewModelStoreOwner through a factory that hands it the AppContainer. Each UI
 * callback of AppTheme.BindingScreen is forwarded to the matching view-model method. On each
 * ON_RESUME event the view model is asked to load, but only while its state is idle. The back
 * action navigates using the user id and stream id read from the container's stores.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import di.AppContainer
import wechatlogin.AppTheme
import wechatlogin.BindingViewModel

/**
 * BindingScreen 的 NavHost composable。
 */
internal class BindingScreenContent(
    private val controller: NavHostController,
    private val container: AppContainer,
) {

    /**
     * Ignores modelClass and extras and always builds a BindingViewModel from the container, so
     * the unchecked cast only holds because composeContent requests exactly that type.
     */
    class BindingViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            return BindingViewModel(container) as T
        }
    }

    /**
     * Both ids are read when the back callback fires, not when the screen is composed, so
     * navigation uses the store values current at click time.
     */
    private fun navigateHome(controller: NavHostController, container: AppContainer) {
        controller.navigateTo(
            userId = container.sessionStore().currentUserId(),
            streamId = container.readingStore().currentStreamId(),
        )
    }

    // 回到前台时按状态决定是否重新加载
    private fun loadIfIdle(viewModel: BindingViewModel) {
        // Loads only when uiState is idle; any other state is left untouched.
        if (viewModel.uiState.isIdle()) {
            viewModel.load()
        }
    }

    @Composable
    fun composeContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Composition throws IllegalStateException when no owner is in scope; the owner's store
        // keeps the view model, so recompositions get the same instance back.
        val owner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val viewModel: BindingViewModel = viewModel(
            viewModelStoreOwner = owner,
            factory = BindingViewModelFactory(container),
        )

        // Fires on first resume and again each time the screen returns to the foreground; the idle
        // check keeps a resume from calling load during any other state.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            loadIfIdle(viewModel)
        }
        // onRetry calls load directly, without the idle check that the resume path uses.
        AppTheme.BindingScreen(
            uiState = viewModel.uiState,
            onWxBindClick = { viewModel.requestWxBind() },
            onDismissWxRebindConfirm = { viewModel.dismissWxRebindConfirm() },
            onConfirmWxRebind = { viewModel.confirmWxRebind() },
            onDismissMockAuth = { viewModel.dismissMockAuth() },
            onConfirmMockAuth = { viewModel.confirmMockAuth() },
            onDismissSuccess = { viewModel.dismissSuccess() },
            onConsumeMessage = { viewModel.consumeMessage() },
            onBack = { navigateHome(controller, container) },
            onUnbindClick = { viewModel.requestUnbind() },
            onDismissUnbind = { viewModel.dismissUnbind() },
            onConfirmUnbind = { viewModel.unbind() },
            onRetry = { viewModel.load() },
        )
    }
}
