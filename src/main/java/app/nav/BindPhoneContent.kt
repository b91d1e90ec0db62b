/*
 * Builds the phone binding destination by getting a BindPhoneViewModel from the current
 * ViewModelStoreOwner in the same way as the login destination, binding its methods as the
 * screen's input and action callbacks, and passing them with the state to BindPhoneScreen. Back
 * pops the stack and opens "mine" through navigateWithSet only when nothing could be popped. The
 * mock WeChat login action pushes the "wechatLogin" route on top.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import wechatlogin.BindPhoneScreen
import wechatlogin.BindPhoneViewModel
import core.AppContainer

class BindPhoneContent(
    private val controller: NavHostController,
    private val set: Set<String>,
    private val container: AppContainer
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, navBackStackEntry: NavBackStackEntry) {
        // With no owner there is nowhere to store the view model, so composition throws.
        val viewModelStoreOwner =
            LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
        val creationExtras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
            viewModelStoreOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        val vm = viewModel<BindPhoneViewModel>(
            viewModelStoreOwner = viewModelStoreOwner,
            factory = object : ViewModelProvider.Factory {
                // aClass is ignored, and the cast holds only because this factory is given solely
                // to the viewModel call for BindPhoneViewModel.
                override fun <T : ViewModel> create(aClass: Class<T>, creationExtras: CreationExtras): T {
                    @Suppress("UNCHECKED_CAST")
                    return BindPhoneViewModel(container = container) as T
                }
            },
            extras = creationExtras
        )
        val state = vm.state
        // These are bound to this vm instance, and viewModel hands back the same instance from the
        // owner on recomposition, so the callbacks keep acting on one view model.
        val onPhoneChange = vm::onPhoneChange
        val onSmsCodeChange = vm::onSmsCodeChange
        val onSendSms = vm::sendSms
        val onBind = vm::bindPhone
        val onDismissSuccess = vm::dismissSuccess
        val onConsumeMessage = vm::consumeMessage
        val onBack: () -> Unit = {
            if (!controller.popBackStack()) {
                navigateWithSet(controller, set, "mine")
            }
        }
        // Pushing "wechatLogin" from here makes this screen the login screen's previous entry, not
        // readingSubscriptions, so that screen's back actions open "mine".
        val onMockWechatLogin: () -> Unit = {
            val str = "wechatLogin"
            controller.navigate(str)
        }
        BindPhoneScreen(
            state = state,
            onPhoneChange = onPhoneChange,
            onSmsCodeChange = onSmsCodeChange,
            onSendSms = onSendSms,
            onBind = onBind,
            onDismissSuccess = onDismissSuccess,
            onConsumeMessage = onConsumeMessage,
            onBack = onBack,
            onMockWechatLogin = onMockWechatLogin
        )
    }
}
