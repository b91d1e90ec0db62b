/*
 * Renders the new-user reward screen for a navigation destination, backed by an
 * InviteDetailViewModel built from the AppContainer. Code input, submit, claim, confirm dismissal,
 * message clearing and refresh all go straight to the view model, and its state is read again on
 * every recomposition. Only back and wallet-bind navigate. Back pops one entry, while wallet-bind
 * goes home using the feed flag and token read when it is clicked.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.invite.InviteDetailViewModel
import app.invite.NewUserRewardScreen
import app.startup.AppContainer

class ClaimScreenContent(
    private val nc: NavHostController,
    private val appContainer: AppContainer
) {
    @Composable
    fun renderClaimContent(animScope: AnimatedContentScope, navEntry: NavBackStackEntry) {
        val storeOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        val inviteViewModel: InviteDetailViewModel = viewModel(
            viewModelStoreOwner = storeOwner,
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                    return InviteDetailViewModel(appContainer) as T
                }
            }
        )

        val currentState = inviteViewModel.getState()
        NewUserRewardScreen(
            state = currentState,
            onInviteCodeChange = { code -> inviteViewModel.onCodeChange(code) },
            onSubmit = { inviteViewModel.requestClaim() },
            onClearMessages = { inviteViewModel.dismissConfirm() },
            onSubmitCode = { inviteViewModel.claim() },
            onClearError = { inviteViewModel.consumeMessage() },
            onBack = { nc.popBackStack() },
            goWalletBind = { navigateToHomeFromClaim(nc, appContainer) },
            onRefresh = { inviteViewModel.load() }
        )
    }

    private fun navigateToHomeFromClaim(nc: NavHostController, appContainer: AppContainer) {
        nc.navigateHome(
            feedEnabled = appContainer.getRemoteConfig().isFeedEnabled(),
            token = appContainer.getTokenSource().getToken()
        )
    }
}
