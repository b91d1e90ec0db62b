/*
 * Renders the splash route and decides where navigation goes when the splash ends.
 * renderSplashRoute gets a SplashViewModel through SplashViewModelFactory and hands its state and
 * member references to SplashScreen as callbacks. Entering the main screen, WeChat login and
 * closing the app go through companion helpers that use the held services, route, nav controller
 * and context.
 */
package app.nav

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.splash.SplashScreen
import app.splash.SplashViewModel
import app.startup.AppServices

/**
 * 开屏页路由的内容.
 */
internal class SplashRouteComposable(
    /**
     * 服务集.
     */
    private val services: AppServices,
    /**
     * 路由目标.
     */
    private val route: String,
    /**
     * 导航Controller.
     */
    private val navController: NavHostController,
    private val context: Context,
) {
    /**
     * Render开屏页路由.
     */
    @Composable
    fun renderSplashRoute(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // viewModel keeps one instance per store owner, so the factory runs only when none exists
        // yet.
        val vm: SplashViewModel = viewModel(factory = SplashViewModelFactory(services))
        SplashScreen(
            state = vm.state,
            onAgree = vm::submitAgreements,
            onShowSplash = vm::showLaunchAd,
            onSplashShown = vm::clearDialog,
            onReady = { navigateAfterSplash(services, route, navController) },
            onRetry = vm::startLoading,
            onConsumeMessage = vm::resetLoading,
            onDismissed = { finishActivity(context) },
            onSheetChanged = vm::onPrivacyConsent,
            playVideo = services.storage.isSplashAdEnabled(),
            onLoginAgain = {
                navigateToWechatLogin(services, navController)
            },
        )
    }

    /**
     * 提供导航伴生逻辑.
     */
    companion object {
        /**
         * 处理开屏页完成后的进入：需要登录或绑定推荐人时先跳转对应页面.
         */
        private fun navigateAfterSplash(services: AppServices, route: String, navController: NavHostController) {
            // Reads the session flow's current value once; a null user or null access leaves both
            // checks false and goes to route.
            val me = services.sessionService.user.value
            val access = me?.entryAccess
            val next = when {
                // Login is checked first, so when both login and a referrer are required,
                // wechatLogin wins.
                access?.loginRequired == true -> "wechatLogin"
                access?.referrerRequired == true -> "bindReferrer"
                else -> route
            }
            // Popping up to splash inclusively removes it, so back from the next page does not
            // return to the splash.
            navController.navigateSafely(next) { popUpTo("splash") { inclusive = true } }
        }

        /**
         * 处理结束Activity.
         */
        private fun finishActivity(context: Context) {
            (context as? Activity)?.finish()
        }

        /**
         * 处理开屏页的微信登录.
         */
        private fun navigateToWechatLogin(services: AppServices, navController: NavHostController) {
            services.tokenRevoker.clearState()
            navController.navigate("wechatLogin") {
                popUpTo("splash") { inclusive = true }
            }
        }
    }
}
