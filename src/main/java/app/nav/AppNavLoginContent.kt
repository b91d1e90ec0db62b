/*
 * Shows the WeChat login screen inside navigation, connecting a LoginViewModel's state and actions
 * to WechatLoginScreenContent and choosing where back, retry and skip lead. A login wall comes
 * from the account's entry access or the auth state. While the wall holds, system back is
 * swallowed and the go-to-login action does nothing. The view model comes from
 * LoginViewModelFactory and is initialized on resume until its state reports ready. Back goes, in
 * priority order, to referrer binding, to the previous subscriptions page, or to a mounted route.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.login2.LoginViewModel
import app.login2.WechatLoginScreen
import app.model.AppMe
import app.startup.AppServices

@Composable
internal fun AnimatedContentScope.AppNavLoginContent(
    backStackEntry: NavBackStackEntry,
    container: AppServices,
    navController: NavHostController,
    mountedRoutes: Set<String>,
    activeRoute: String,
    accountInfo: AppMe?,
    authState: Int?,
) {
    val loginEntryAccess = accountInfo?.entryAccess
    // The wall holds when entry access says login is required or when authState equals 20012; a
    // null accountInfo leaves only the authState check.
    val loginWallRequired = loginEntryAccess?.loginRequired == true || authState == 20012
    // Swallow back presses while login is mandatory.
    BackHandler(enabled = loginWallRequired) { }
    // Keyed on the back stack entry, so the origin is read once per entry and later navigation
    // does not change where back leads.
    val cameFromReadingSubscriptions = remember(backStackEntry) {
        navController.previousBackStackEntry?.destination?.route == "readingSubscriptions"
    }
    val loginViewModel: LoginViewModel = viewModel(
        factory = LoginViewModelFactory(container),
    )
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Runs on every resume, so a view model that is not yet ready is initialized again each
        // time the screen returns; once it is ready, resumes skip this step.
        if (!loginViewModel.state.value.isReady) loginViewModel.initialize()
    }
    val loginState = loginViewModel.state.value

    WechatLoginScreen(
        state = loginState,
        onRequestLogin = loginViewModel::onOneClickLoginClick,
        onDismissMockConfirm = loginViewModel::dismissDialog,
        onConfirmMock = loginViewModel::handleAuthResult,
        onBack = {
            loginViewModel.clearError()
            val currentAccount = container.sessionService.user.value
            if (currentAccount?.entryAccess?.referrerRequired == true) {
                // The account is read from sessionService when back is pressed, not from
                // accountInfo; popping wechatLogin inclusively keeps back from bindReferrer from
                // returning here.
                navController.navigate("bindReferrer") {
                    popUpTo("wechatLogin") { inclusive = true }
                }
            } else if (loginWallRequired) {
                // Back stays on this screen while login is mandatory.
            } else if (cameFromReadingSubscriptions) {
                navController.popBackStack()
            } else {
                navigateTab(mountedRoutes, navController, activeRoute)
            }
        },
        onConsumeMessage = loginViewModel::clearError,
        onSuccess = {
            if (loginViewModel.state.value.loggedIn) {
                // Retry leaves the screen only when the view model already reports a logged-in
                // account; otherwise it does nothing.
                navigateTab(mountedRoutes, navController, activeRoute)
            }
        },
        onContinueBrowsing = {
            if (!loginWallRequired) {
                // Skipped while the login wall holds, so this path cannot bypass mandatory login
                // either.
                if (navController.previousBackStackEntry != null) {
                    navController.popBackStack()
                } else {
                    navigateTab(mountedRoutes, navController, activeRoute)
                }
            }
        },
        onBindPhone = { navController.navigate("bindPhone") },
        onBindWechat = { navController.navigate("bindWechat") },
        onPhoneLogin = loginViewModel::acceptAgreement,
        onDismissPhoneSheet = loginViewModel::requestAgreement,
        onPhoneChange = loginViewModel::setPhoneNumber,
        onCodeChange = loginViewModel::setVerificationCode,
        onSendCode = loginViewModel::sendSmsCode,
        onSubmitPhoneLogin = loginViewModel::loginBySmsCode,
        onLocalNumberLogin = loginViewModel::loginByOneClick,
        onRetry = loginViewModel::initialize,
    )
}
