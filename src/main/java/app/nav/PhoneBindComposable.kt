/*
 * Shows BindPhoneScreen for a PhoneBindViewModel as the body of a navigation destination. The
 * small Ref classes turn view model methods into the screen's callbacks. Back pops the stack or
 * falls back to mine, and the WeChat action opens wechatLogin.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.login2.PhoneBindViewModel
import wechatlogin.BindPhoneScreen

internal class PhoneBindComposable(
    private val controller: NavHostController,
    private val routes: Set<String>,
    private val appContainer: AppContainer,
) {
    @Suppress("ComposableNaming")
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val controller = controller
        val routes = routes
        val appContainer = appContainer
        // Created through PhoneViewModelFactory on first use, then reused across recompositions
        // from the same store owner.
        val vm: PhoneBindViewModel = viewModel(factory = PhoneViewModelFactory(appContainer))
        BindPhoneScreen(
            state = vm.state,
            onPhoneChange = ::OnPhoneChangeRef.invoke(vm),
            onSmsCodeChange = ::OnSmsCodeChangeRef.invoke(vm),
            onSendSms = ::SendSmsRef.invoke(vm),
            onBindPhone = ::BindPhoneRef.invoke(vm),
            onDismissSuccess = ::DismissSuccessRef.invoke(vm),
            onConsumeMessage = ::ConsumeMessageRef.invoke(vm),
            onBack = { popBackOrNavigateToMine(controller, routes) },
            onLogin = { navigateToWechatLogin(controller) },
        )
    }

    private fun popBackOrNavigateToMine(controller: NavHostController, routes: Set<String>) {
        // popBackStack returns false when nothing could be popped, for example when this is the
        // only entry on the stack, and in that case the mine route is opened through
        // navigateTab.
        if (controller.popBackStack().not()) {
            navigateTab(routes, controller, "mine")
        }
    }

    private fun navigateToWechatLogin(controller: NavHostController) {
        controller.navigateSafely("wechatLogin")
    }
}

/** The graph's bindPhone route: the adapter above, drawn for the bindPhone entry of the back stack. */
@Composable
internal fun AnimatedContentScope.BindPhoneScreen(
    navController: NavHostController,
    routes: Set<String>,
    container: AppContainer,
) {
    val entry = remember(navController) { navController.getBackStackEntry("bindPhone") }
    PhoneBindComposable(navController, routes, container).invoke(this, entry)
}
