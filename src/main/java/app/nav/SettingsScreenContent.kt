/*
 * Composes the settings destination by reading UserPrefs from PrefsLocals, obtaining a
 * SettingsViewModel through SettingsViewModelFactory in the current LocalViewModelStoreOwner, and
 * wiring the screen's callbacks. Setting changes, cache clearing, refresh, update checks and
 * logout go straight to ViewModel methods, while navigation callbacks use the NavHostController.
 * Rendering fails with an error when no store owner is provided. The owner's default creation
 * extras are passed along when it offers them, and otherwise CreationExtras.Empty is used.
 * Back goes through navigateBack with the brand style and the session's features. After logout
 * the stack is cleared to the splash, which continues as a guest. The graph's SettingsScreen below
 * renders it on the route's entry.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.LocalPrefs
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
        val prefs = LocalPrefs.current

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
            state = viewModel.uiState,
            onSetReaderScale = viewModel::setReaderScale,
            onSetDark = viewModel::setThemeDark,
            onSetClickSound = viewModel::setClickSound,
            onSetRewardSound = viewModel::setRewardSound,
            onClearCache = viewModel::clearCache,
            onConsumeMessage = viewModel::clearMessage,
            onBack = {
                navController.navigateBack(modules = container.remoteConfig.style, gate = container.tokenSource.featureSet)
            },
            onRetry = viewModel::loadSettings,
            onCheckUpdate = viewModel::checkUpdate,
            onLogoutConfirm = viewModel::logout,
            onLoggedOut = {
                navController.navigate("splash") {
                    // Popping up to the graph's own id with inclusive set to true clears the whole
                    // back stack. After logout, splash is then the only entry, so Back cannot
                    // return to settings.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            },
            onDeleteAccount = { navController.navigate("deleteAccount") },
            onSetVoice = viewModel::setVoiceAnnouncement
        )
    }
}

/** The graph's settings route: the adapter above on the route's own entry. */
@Composable
internal fun AnimatedContentScope.SettingsScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("settings") }
    SettingsScreenContent(navController, container).SettingsContent(this, entry)
}
