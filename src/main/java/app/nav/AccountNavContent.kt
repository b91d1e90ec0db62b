/*
 * Renders the account destination by getting an InviteViewModel from the current
 * ViewModelStoreOwner, tying its refreshes to lifecycle events and passing its state and actions
 * into InviteDetailScreen. Feed loading, paging and refreshing go to the view model through the
 * FeedLoadRef, FeedLoadMoreRef and FeedRefreshRef wrappers. The invite, wallet and login actions
 * navigate by route string; back returns to the page that opened it.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.invite.InviteDetailScreen
import app.invite.InviteViewModel
import app.startup.AppContainer
import app.ui.components.CallbackEffect

class AccountNavContent(
    private val nc: NavHostController,
    private val appContainer: AppContainer
) {
    @Composable
    fun renderContent(animScope: AnimatedContentScope, navEntry: NavBackStackEntry) {
        // This fails fast if no owner is provided, because viewModel needs one to scope the
        // instance; with the same owner, recompositions get the same InviteViewModel back.
        val localStoreOwner = LocalViewModelStoreOwner.current
            ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        val inviteViewModel: InviteViewModel =
            viewModel(viewModelStoreOwner = localStoreOwner, factory = FeedViewModelFactory(appContainer))

        // This fires on every ON_RESUME, including coming back from the invite, walletTx or
        // wechatLogin routes, so the view model is asked to refresh each time.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = { refreshOnResume(inviteViewModel) })

        CallbackEffect { onDisposeCleanup(inviteViewModel) }

        // The state is read again on each recomposition, so the screen always shows what the view
        // model holds right now.
        val viewState = inviteViewModel.state

        InviteDetailScreen(
            state = viewState,
            onBack = { navigateToHome(nc, appContainer) },
            onRetry = FeedLoadRef(inviteViewModel),
            onLoadMore = FeedLoadMoreRef(inviteViewModel),
            onOpenInvite = { navigateToInvite(nc) },
            onRefresh = FeedRefreshRef(inviteViewModel),
            onInviteClick = { navigateToWalletTx(nc) },
            onLogin = { navigateToWechatLogin(nc) },
        )
    }

    private fun navigateToInvite(nc: NavHostController) {
        nc.navigate("invite")
    }

    private fun navigateToWalletTx(nc: NavHostController) {
        nc.navigate("walletTx")
    }

    private fun navigateToWechatLogin(nc: NavHostController) {
        nc.navigate("wechatLogin")
    }

    private fun refreshOnResume(inviteViewModel: InviteViewModel) {
        inviteViewModel.refreshIfChanged()
    }

    private fun onDisposeCleanup(inviteViewModel: InviteViewModel) {
        inviteViewModel.refresh()
    }

    private fun navigateToHome(nc: NavHostController, appContainer: AppContainer) {
        nc.popBackStack()
    }
}
