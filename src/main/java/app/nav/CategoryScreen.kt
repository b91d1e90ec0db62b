/*
 * Builds the category screen inside a navigation graph. It gets a CategoryViewModel from the
 * current ViewModelStoreOwner through a factory that gives the view model the AppContainer, then
 * reads its state and passes it to ClaimScreen. Each UI event goes either to a callback object
 * that wraps the view model or to a companion helper. The helpers push a product route, go home
 * with values read from the container, or hand a chosen category id back to the previous back
 * stack entry and pop.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.nav.RoutePaths
import app.ui.shop.CategoryViewModel
import app.ui.shop.ClaimScreen

class CategoryScreen(
    private val controller: NavHostController,
    private val container: AppContainer,
) {

    companion object {

        private fun openItem(controller: NavHostController, id: String) {
            controller.navigateTo(RoutePaths.shopProductRoute(id))
        }

        private fun navigateToRoute(controller: NavHostController, container: AppContainer) {
            // Console and player are read from the container when the tab is tapped, not when the
            // screen was composed.
            controller.navigateToHome(
                console = container.hostState().console(),
                player = container.playerState().player()
            )
        }

        private fun selectCategory(controller: NavHostController, categoryId: String) {
            // The id is stored in the previous entry's saved state under "shopCategoryId" before
            // the pop, so the screen below can read it once it is back on top. With no previous
            // entry nothing is stored, but the pop still runs.
            controller.previousBackStackEntry?.savedStateHandle?.set("shopCategoryId", categoryId)
            controller.popBackStack()
        }

    }

    @Composable
    fun AnimatedContentScope.showCategoryScreen(entry: NavBackStackEntry) {

        // ★ ViewModelFactory を用意。AppContainer を VM初期化時に渡すためのファクトリになる。
        val ctrlCatFactory = CategoryViewModelFactory(container)

        // currentViewModelStoreOwnerを取得
        // nullableなので、nullなら例外
        val ctrlCatOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // defaultViewModelCreationExtras を取得
        val ctrlCatExtras: CreationExtras =
            if (ctrlCatOwner is HasDefaultViewModelProviderFactory) {
                ctrlCatOwner.defaultViewModelCreationExtras
            } else CreationExtras.Empty




        // ★ オーナーとFactoryを明示的に指定してCategoryViewModelを用意する。
        val categoryVm =
            viewModel<CategoryViewModel>(viewModelStoreOwner = ctrlCatOwner, factory = ctrlCatFactory, extras = ctrlCatExtras)


        // ★ CategoryViewModelが保持する状態を取得する。
        val categoryUiState = categoryVm.state()


        // ★ 画面本体。状態と各種コールバックをまとめて渡している。
        ClaimScreen(
            uiState = categoryUiState,
            onClaim = CategoryClaimRef(categoryVm),
            onSelect = CategorySelectRef(categoryVm),
            onRetry = CategoryRetryRef(categoryVm),
            onSelectedId = { id -> selectCategory(controller, id) },
            onOpenItem = { id -> openItem(controller, id) },
            onTab = { navigateToRoute(controller, container) },
            onReload = CategoryReloadRef(categoryVm),
            onMessageShown = CategoryMessageShownRef(categoryVm)
        )
    }
}
