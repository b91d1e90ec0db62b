/*
 * Renders the login destination. The lambda creates or reuses a PageEntry view model from a
 * private factory and notifies it on each resume. It also wires LoginScreen's back and
 * alternate-login callbacks to the navigation controller.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.identity.LoginScreen
import app.identity.PageEntry
import app.startup.AppContainer

fun LoginScreenLambda(
    controller: NavHostController,
    appContainer: AppContainer,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { _ ->
        val loginViewModel: PageEntry = viewModel(factory = LoginViewModelFactory(appContainer))
        // onResume runs on every ON_RESUME event, not just the first composition, so coming back
        // to this screen from another destination triggers it again.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { loginViewModel.onResume() }
        LoginScreen(
            loginViewModel = loginViewModel,
            onBack = {
                controller.navigateBackOrHome(
                    homeRoute = appContainer.preferences.homeRoute,
                    startTab = appContainer.tabSettings.startTab,
                )
            },
            onWechatLogin = { controller.navigate("wechatLogin") },
        )
    }
}

/**
 * Ignores modelClass and always builds a PageEntry, so the unchecked cast holds only when
 * PageEntry is the requested type, as in LoginScreenLambda.
 */
private class LoginViewModelFactory(
    private val appContainer: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        PageEntry(appContainer) as T
}
