/*
 * Renders the reading-subscription route and wires its back, login and open-reading callbacks to
 * the nav controller. The view model comes from ReadingSubscriptionsViewModelFactory with the shared
 * services.
 * Opening reading passes the scope request under readingScopeRequest in the saved state handle of
 * whichever reading entry ends up on top.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.reader.ReadingViewModel
import app.startup.AppServices
import app.ui.reading.ReadingSubscriptionScreen

/**
 * 开通阅读路由的内容.
 */
private class ReadingRouteComposable(
    /**
     * 导航Controller.
     */
    private val navController: NavHostController,
    /**
     * 服务集.
     */
    private val services: AppServices,
) {
    /**
     * Render开通阅读路由.
     */
    @Composable
    fun renderReadingRoute(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val vm: ReadingViewModel = viewModel(factory = ReadingSubscriptionsViewModelFactory(services))
        ReadingSubscriptionScreen(
            vm = vm,
            onBack = { popBackStackRoute(navController) },
            onLogin = {
                navigateToWechatLoginRoute(navController)
            },
            onViewAll = {
                // 阅读页已在返回栈中时回到该页，否则新开阅读页；两种情况都请求显示全部范围
                val readingEntry = runCatching {
                    // getBackStackEntry throws when no reading destination is on the stack;
                    // runCatching turns that into null.
                    navController.getBackStackEntry("reading")
                }.getOrNull()
                if (readingEntry == null) {
                    navController.navigate("reading") {
                        // The subscription page is removed, so back from the new reading page
                        // skips it.
                        popUpTo("readingSubscriptions") { inclusive = true }
                    }
                    // After navigate, currentBackStackEntry is the new reading entry, so the
                    // request lands on it.
                    navController.currentBackStackEntry?.savedStateHandle?.set("readingScopeRequest", "all")
                } else {
                    // The request is set before popping so the existing reading page finds it when
                    // it returns to the top.
                    readingEntry.savedStateHandle["readingScopeRequest"] = "all"
                    navController.popBackStack("reading", inclusive = false)
                }
            },
        )
    }

    /**
     * 提供导航伴生逻辑.
     */
    companion object {
        /**
         * 返回上一页.
         */
        private fun popBackStackRoute(navController: NavHostController) {
            navController.popBackStack()
        }

        /**
         * 处理开通阅读的登录路由.
         */
        private fun navigateToWechatLoginRoute(navController: NavHostController) {
            navController.navigate("wechatLogin")
        }
    }
}

/** The graph's readingSubscriptions route: the adapter above, drawn for its entry of the back stack. */
@Composable
internal fun AnimatedContentScope.ReadingSubscriptionsScreen(navController: NavHostController, services: AppServices) {
    val entry = remember(navController) { navController.getBackStackEntry("readingSubscriptions") }
    ReadingRouteComposable(navController, services).renderReadingRoute(this, entry)
}
