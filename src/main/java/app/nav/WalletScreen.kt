/*
 * Builds the wallet screen from two view models taken from the same ViewModelStoreOwner: a
 * WalletViewModel for wallet state and a WalletTxViewModel for the filtered transaction list. Both
 * are reloaded together on each resume and on retry from the refresh indicator. Both states then
 * go to screenContent along with the callbacks. The companion helpers take the controller and view
 * models as arguments, so the lambdas passed down only capture them.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.RefreshIndicator
import app.wallet.screenContent
import app.wallet.WalletTxViewModel
import app.wallet.WalletViewModel

class WalletScreen(
    private val controller: NavHostController,
    private val container: AppContainer,
    private val readingRoutes: Set<String>,
) {
    companion object {
        private fun openTransactions(controller: NavHostController) {
            controller.navigate( "walletTx")
        }

        /**
         * Calls selectFilter with the index already held in state, so the filter stays the same.
         * For example, filterIndex 2 leads to selectFilter(2).
         */
        private fun reapplyFilter(vm: WalletTxViewModel) {
            vm.selectFilter(vm.getState().filterIndex)
        }

        private fun navigateToReading(readingRoutes: Set<String>, controller: NavHostController) {
            navigateTab(readingRoutes, controller, "reading")
        }

        /**
         * Differs from the resume and retry helpers only in calling reload rather than load on the
         * wallet view model; all three refresh the transaction list.
         */
        private fun reloadAll(walletVm: WalletViewModel, txVm: WalletTxViewModel) {
            walletVm.reload()
            txVm.refresh()
        }

        private fun refreshOnResume(walletVm: WalletViewModel, txVm: WalletTxViewModel) {
            walletVm.load()
            txVm.refresh()
        }

        private fun refreshOnRetry(walletVm: WalletViewModel, txVm: WalletTxViewModel) {
            walletVm.load()
            txVm.refresh()
        }

        /**
         * Pops the current entry off the back stack and returns to the screen below.
         */
        private fun navigateToDetail(controller: NavHostController, container: AppContainer) {
            controller.popBackStack()
        }
    }

    @Composable
    fun AnimatedContentScope.showWalletScreen(entry: NavBackStackEntry) {

        // 1) ウォレットVM
        val uiVmFactory = viewModelFactory { initializer { WalletViewModel(container) } }

        // currentViewModelStoreOwnerを取得
        // nullableなので、nullなら例外
        val uiVmOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // defaultViewModelCreationExtras を取得
        val uiVmExtras : CreationExtras =
            if (uiVmOwner is HasDefaultViewModelProviderFactory) {
                uiVmOwner.defaultViewModelCreationExtras
            } else CreationExtras.Empty

        // View models are keyed by class within the owner, so this instance survives
        // recomposition. The factory runs only when no WalletViewModel exists yet.
        val uiVmState = viewModel<WalletViewModel>(viewModelStoreOwner = uiVmOwner, factory =uiVmFactory, extras = uiVmExtras)


        // 2) 一覧VM（同じオーナー）
        val utVmFactory = WalletFilterViewModelFactory(container)

        // currentViewModelStoreOwnerを取得
        // nullableなので、nullなら例外
        val utVmOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // defaultViewModelCreationExtras を取得
        val utVmExtras : CreationExtras =
            if (utVmOwner is HasDefaultViewModelProviderFactory) {
                // The owner comes from the same composition local as uiVmOwner, so both view
                // models live in one store and are cleared together with it.
                utVmOwner.defaultViewModelCreationExtras
            } else CreationExtras.Empty

        // If this owner already has a WalletTxViewModel, from this screen or any other using the
        // same owner, it is returned and this factory is skipped.
        val utVmState = viewModel<WalletTxViewModel>(viewModelStoreOwner = utVmOwner, factory =utVmFactory, extras = utVmExtras)


        // resume用
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            // Runs on every resume, including the first one after the screen is entered, so both
            // view models load without a separate initial-load effect.
            refreshOnResume(uiVmState, utVmState)
        }
        // Retry reloads the same pair of view models as a resume does.
        RefreshIndicator.Effect(
            onRetry = { refreshOnRetry(uiVmState, utVmState) }
        )

        val walletUi = uiVmState.state()

        val sharedUi = utVmState.getState()

        // onSelectFilter switches to a new index, while onRefreshAll resubmits the current one.
        // onLoadWallet touches only the wallet view model, whereas onReload also refreshes the
        // transaction list.
        screenContent(
            state = walletUi,
            sharedState = sharedUi,
            onSelect = { navigateToDetail(controller, container) },
            onLoadWallet = WalletLoadRef(uiVmState),
            onOpenTx = { openTransactions(controller) },
            onSelectFilter = WalletSelectFilterRef(utVmState),
            onLoadMoreTx = WalletLoadMoreRef(utVmState),
            onRefreshAll = { reapplyFilter(utVmState) },
            onTab = { navigateToReading(readingRoutes, controller) },
            onReload = { reloadAll(uiVmState, utVmState) }
        )
    }

}
