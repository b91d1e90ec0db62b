/*
 * Builds the account settings destination: the composable creates or reuses a SettingsViewModel,
 * hands its uiState to SettingsScreen, and turns each screen callback into either a view-model
 * call or a navigation step. The navigation helpers sit in a private companion object and receive
 * the controller and container as arguments. Targets that depend on login or link state read that
 * state from the container when the callback fires, not when the screen is composed.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import app.di.AppContainer
import app.ui.icons.LocalSearchIcons
import app.ui.settings.SettingsScreen
import app.ui.settings.SettingsViewModel

internal class AccountRoute(
    private val controller: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    fun accountContent(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val searchIcons = LocalSearchIcons.current
        // The factory is only consulted when the current ViewModelStoreOwner holds no
        // SettingsViewModel yet. On later recompositions the existing instance is returned, and
        // the icons passed here are not applied again.
        val settingsViewModel = viewModel<SettingsViewModel>(
            factory = AccountViewModelFactory(container, searchIcons),
        )
        val uiState = settingsViewModel.uiState

        SettingsScreen(
            uiState = uiState,
            onToggle = { key ->
                settingsViewModel.toggle(key)
            },
            onSelect = { key ->
                settingsViewModel.selectOption(key)
            },
            onInput = { key ->
                settingsViewModel.editTextSetting(key)
            },
            onPick = { key ->
                settingsViewModel.pickSetting(key)
            },
            onAction = {
                settingsViewModel.runAction()
            },
            onClearTransient = {
                settingsViewModel.clearTransientState()
            },
            onNavigateToMain = {
                navigateToMain(controller, container)
            },
            onRefresh = {
                settingsViewModel.saveAll()
            },
            onReload = {
                settingsViewModel.reload()
            },
            onLoadInitial = {
                settingsViewModel.loadInitial()
            },
            onNavigateToSplash = {
                navigateToSplash(controller)
            },
            onNavigateToDeleteAccount = {
                navigateToDeleteAccount(controller)
            },
            onNavigateToProfileEdit = {
                navigateToProfileEdit(controller)
            },
            onNavigateToWechat = {
                navigateToWechat(controller, container)
            },
        )
    }

    private companion object {
        private fun navigateToMain(
            controller: NavHostController,
            container: AppContainer,
        ) {
            // The current account and session token are read on each call rather than captured at
            // composition, so the back target reflects their values at click time.
            controller.navigateBackTarget(accountLoggedIn = container.accountStore.current(), token = container.sessionManager.tokenValue())
        }

        private fun navigateToSplash(controller: NavHostController) {
            // Popping the whole graph before adding splash leaves splash as the only back stack
            // entry, so no account screen remains to return to.
            controller.navigate("splash") {
                popUpToGraph(controller)
            }
        }

        // Clears the whole back stack, the graph itself included.
        private fun NavOptionsBuilder.popUpToGraph(controller: NavHostController) {
            popUpTo(controller.graph.id) { inclusive = true }
        }

        private fun navigateToDeleteAccount(controller: NavHostController) {
            controller.navigate("deleteAccount")
        }

        private fun navigateToProfileEdit(controller: NavHostController) {
            controller.navigate("profileEdit")
        }

        private fun navigateToWechat(
            controller: NavHostController,
            container: AppContainer,
        ) {
            // Link state is checked per click: a linked account goes to wechatLogin, and an
            // unlinked one goes to bindWechat.
            val target = if (container.wechatRepository.isLinked()) "wechatLogin" else "bindWechat"
            controller.navigate(target)
        }
    }
}
