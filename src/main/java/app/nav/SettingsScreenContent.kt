/*
 * Composes the settings destination by reading UserPrefs from PrefsLocals, obtaining a
 * SettingsViewModel through SettingsViewModelFactory in the current LocalViewModelStoreOwner, and
 * wiring the screen's callbacks. Setting changes, cache clearing, refresh, update checks and
 * logout go straight to ViewModel methods, while navigation callbacks use the NavHostController.
 * Rendering fails with an error when no store owner is provided. The owner's default creation
 * extras are passed along when it offers them, and otherwise CreationExtras.Empty is used.
 * Returning to family goes through navigateBackOrFallback with the remote endpoint and the current
 * token.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.prefs.PrefsLocals
import app.startup.AppContainer
import app.ui.settings.SettingsScreen
import app.ui.settings.SettingsViewModel

/**
 * Nav 层设置页内容组合器，封装路由导航与设置页渲染。
 */
class SettingsScreenContent(
    private val navController: NavHostController,
    private val container: AppContainer
) {
    /**
     * 渲染设置页内容，接收 AnimatedContentScope 用于过渡动画，读取用户偏好。
     */
    @Composable
    fun SettingsContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // 获取用户偏好对象
        val prefs = PrefsLocals.userPrefs.current

        // 创建设置页 ViewModel
        val viewModel: SettingsViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = SettingsViewModelFactory(container, prefs),
            extras = (LocalViewModelStoreOwner.current as? HasDefaultViewModelProviderFactory)
                ?.defaultViewModelCreationExtras ?: CreationExtras.Empty,
        )

        // 渲染设置页，接收多项回调
        SettingsScreen(
            state = viewModel.state,
            onSetScale = viewModel::setReaderScale,
            onSetDark = viewModel::setDark,
            onSetClickSound = viewModel::setClickSound,
            onSetRewardSound = viewModel::setRewardSound,
            onClearCache = viewModel::clearCache,
            onClearMessage = viewModel::consumeMessage,
            onNavigateFamily = {
                navController.navigateBackOrFallback(
                    endpoint = container.remoteConfig.endpoint(),
                    token = container.tokenSource.current()
                )
            },
            onRefresh = viewModel::load,
            onCheckUpdate = viewModel::checkUpdate,
            onLogout = viewModel::logout,
            onLoginSuccess = {
                navController.navigate("splash") {
                    // Popping up to the graph's own id with inclusive set to true clears the whole
                    // back stack. After login, splash is then the only entry, so Back cannot
                    // return to settings.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
            onNavigateDeleteAccount = { navController.navigate("deleteAccount") },
            onSetVoiceAnnouncement = viewModel::setVoiceAnnouncement
        )
    }
}
