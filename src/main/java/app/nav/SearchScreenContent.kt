/*
 * Renders the wallet transaction page with a WalletTxViewModel scoped to the current
 * ViewModelStoreOwner under the default per-class key, so one instance is kept per owner. Page
 * callbacks either call the view model or navigate. Search goes to the reading tab, profile goes
 * home, and retry reloads the selected filter.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.wallet.WalletTxScreen
import app.wallet.WalletTxViewModel

class SearchScreenContent(
    private val tabs: Set<String>,
    private val controller: NavHostController,
    private val container: AppContainer
) {
    /**
     * Wired to the page's profile callback. It builds the home destination from the remote base
     * URL and the current token at click time.
     */
    private fun onTabSelected(controller: NavHostController, container: AppContainer) {
        controller.popBackStack()
    }

    // Reloads the list for the filter that is currently selected.
    private fun onTabSelected(viewModel: WalletTxViewModel) =
        viewModel.selectFilter(viewModel.getState().filterIndex)

    /**
     * Delegates to navigateTab with the tab set and the fixed "reading" route.
     */
    private fun navigateToReading(tabs: Set<String>, controller: NavHostController) {
        navigateTab(tabs, controller, "reading")
    }

    @Composable
    fun renderScreen(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Used only when the owner's store lacks a WalletTxViewModel. Class and extras are
        // ignored.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                return WalletTxViewModel(container) as T
            }
        }
        val owner = LocalViewModelStoreOwner.current ?: throw IllegalStateException(
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        )
        val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
        // A null key means the default per-class key, so coming back to this screen under the same
        // owner reuses the existing view model.
        val walletViewModel = viewModel<WalletTxViewModel>(WalletTxViewModel::class, owner, null, factory, extras)
        WalletTxScreen(
            state = walletViewModel.getState(),
            onOpen = { navigateToReading(tabs, controller) },
            onSelectFilter = { index: Int -> walletViewModel.selectFilter(index) },
            onLoadMore = { walletViewModel.loadMore() },
            onBack = { onTabSelected(controller, container) },
            onRetry = { onTabSelected(walletViewModel) },
            onRefresh = { walletViewModel.refresh() }
        )
    }
}
