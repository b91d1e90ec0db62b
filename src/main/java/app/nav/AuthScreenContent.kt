/*
 * Builds the WeChat login destination by getting a WechatLoginViewModel from the current
 * ViewModelStoreOwner, wrapping its actions and the navigation steps in callbacks, and passing
 * them with the state to WechatLoginContent. Leaving the screen pops the back stack when login was
 * opened from "readingSubscriptions", and otherwise opens "mine" through navigateWithSet with the
 * class's set. After a successful login, the current session token and config appId are handed to
 * navigateAfterLogin.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import wechatlogin.WechatLoginContent
import wechatlogin.WechatLoginViewModel
import core.AppContainer

/**
 * Holds the controller, set and container that every callback built in invoke uses; the set is
 * only passed on to navigateWithSet.
 */
class AuthScreenContent(
    private val controller: NavHostController,
    private val set: Set<String>,
    private val container: AppContainer
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, loginEntry: NavBackStackEntry) {
        // True when the login screen was opened from the reading subscriptions screen
        val previousRoute = remember(loginEntry) {
            val previousBackStackEntry = controller.previousBackStackEntry
            val destination = previousBackStackEntry?.destination
            destination?.route == "readingSubscriptions"
        }
        // With no owner there is nowhere to store the view model, so composition throws instead of
        // going on.
        val viewModelStoreOwner =
            LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        // Default creation extras are passed on when the owner supplies them, and
        // CreationExtras.Empty is used otherwise.
        val creationExtras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
            viewModelStoreOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        // viewModel returns the instance already stored in this owner if there is one, so the
        // factory runs only the first time.
        val vm = viewModel<WechatLoginViewModel>(
            viewModelStoreOwner = viewModelStoreOwner,
            factory = object : ViewModelProvider.Factory {
                // aClass is ignored, and the cast holds because this factory is given only to the
                // viewModel call for WechatLoginViewModel.
                override fun <T : ViewModel> create(aClass: Class<T>, creationExtras: CreationExtras): T {
                    @Suppress("UNCHECKED_CAST")
                    return WechatLoginViewModel(container = container) as T
                }
            },
            extras = creationExtras
        )
        val state = vm.state
        val onRequestLogin: () -> Unit = {
            vm.requestLogin()
        }
        val onDismissMockConfirm: () -> Unit = {
            vm.dismissMockConfirm()
        }
        val onConfirmMock: () -> Unit = {
            vm.confirmMock()
        }
        // The view model state is cleared before leaving, whereas onBackOrMine leaves the same way
        // without a reset.
        val onResetAndBack: () -> Unit = {
            vm.resetState()
            if (previousRoute) {
                // The result is not checked, because this branch runs only when the entry below is
                // readingSubscriptions.
                controller.popBackStack()
            } else {
                navigateWithSet(controller, set, "mine")
            }
        }
        val onConsumeMessage: () -> Unit = {
            vm.consumeMessage()
        }
        val onBackOrMine: () -> Unit = {
            if (previousRoute) {
                controller.popBackStack()
            } else {
                navigateWithSet(controller, set, "mine")
            }
        }
        // Token and appId are read when the callback fires rather than at composition, so the
        // values current at that moment are passed on.
        val onLoginSuccess: () -> Unit = {
            val session = container.session
            val config = container.config
            val str = session.token
            val str2 = config.appId
            navigateAfterLogin(
                controller = controller,
                token = str,
                appId = str2
            )
        }
        WechatLoginContent(
            state, onRequestLogin, onDismissMockConfirm, onConfirmMock,
            onResetAndBack, onConsumeMessage, onBackOrMine, onLoginSuccess
        )
    }
}
