/*
 * Builds the family destination: the composable reads the owner id from the back stack entry and
 * gets a FamilyViewModel for that id through FamilyViewModelFactory. It then wires the view
 * model's refresh and paging calls into RefreshIndicator and FamilyScreen. Back navigation goes
 * through a companion helper that reads the account and session token from the container when it
 * is invoked.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.family.FamilyScreen
import app.family.FamilyViewModel
import app.ui.components.RefreshIndicator

internal class FamilyRoute(
    private val controller: NavHostController,
    private val container: AppContainer,
) {
    @Composable
    fun familyContent(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val arguments = entry.arguments
        // A missing arguments bundle and a missing id both become an empty string, so the factory
        // always receives a non-null id.
        val ownerId = arguments?.getString("id").orEmpty()
        // The factory's ownerId only matters on first creation in this owner; a reused instance
        // keeps the id it was built with.
        val familyViewModel = viewModel<FamilyViewModel>(factory = FamilyViewModelFactory(container, ownerId))
        val uiState = familyViewModel.uiState()

        RefreshIndicator(
            onRefresh = {
                familyViewModel.refresh()
            },
        )
        FamilyScreen(
            uiState = uiState,
            onBack = {
                navigateToFamily(controller, container)
            },
            onRefresh = {
                familyViewModel.refresh()
            },
            onLoadMore = {
                familyViewModel.loadMore()
            },
        )
    }

    private companion object {
        private fun navigateToFamily(
            controller: NavHostController,
            container: AppContainer,
        ) {
            controller.navigateBackTarget("family", accountLoggedIn = container.accountStore.current(), token = container.sessionManager.tokenValue())
        }
    }
}

internal class FamilyViewModelFactory(
    private val container: AppContainer,
    private val ownerId: String,
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and always builds a FamilyViewModel, so the cast holds only when
     * that class is requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        FamilyViewModel(container, ownerId) as T
}
