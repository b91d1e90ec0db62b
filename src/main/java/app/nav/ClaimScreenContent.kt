/*
 * Renders the new-user reward screen for a navigation destination, backed by an
 * InviteDetailViewModel built from the AppContainer. Code input, submit, claim, confirm dismissal,
 * message clearing and refresh all go straight to the view model, and its state is read again on
 * every recomposition. Only back and closing the result navigate. Back pops one entry, while
 * closing the result goes back home.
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

        val currentState = inviteViewModel.state
        NewUserRewardScreen(
            state = currentState,
            onCodeChange = { code -> inviteViewModel.onInviteCodeChange(code) },
            onRequestClaim = { inviteViewModel.onSubmitInviteCode() },
            onDismissConfirm = { inviteViewModel.clearMessages() },
            onClaim = { inviteViewModel.claimInviteCode() },
            onConsumeMessage = { inviteViewModel.clearError() },
            onBack = { nc.popBackStack() },
            onCloseSuccess = { navigateToHomeFromClaim(nc, appContainer) },
            onRetry = { inviteViewModel.refresh() }
        )
    }

    private fun navigateToHomeFromClaim(nc: NavHostController, appContainer: AppContainer) {
        if (!nc.popBackStack("home", inclusive = false)) nc.popBackStack()
    }
}
