/*
 * Renders the invite detail destination: it finds the composition's ViewModel store owner, gets a
 * ListViewModel from a factory built on the app container, and passes the view model's refresh and
 * loading callbacks, plus share and invite navigation, to the screen.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.invite.InviteDetailScreen
import app.invite.ListViewModel
import app.ui.components.RefreshIndicator

internal class InviteRouteContent(
    private val controller: NavHostController,
    private val appContainer: AppContainer
) {
    @Composable
    fun renderInvite(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Fails with an IllegalStateException when no store owner is in composition, since the
        // view model cannot be scoped without one.
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // Owners with a default factory supply their own creation extras; any other owner gets
        // empty extras.
        val extras = if (owner is HasDefaultViewModelProviderFactory) {
            owner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        // With a null key the library keys the view model by its class, so recompositions reuse
        // one instance per owner.
        val viewModel = viewModel<ListViewModel>(
            viewModelStoreOwner = owner,
            key = null,
            factory = ListViewModelFactory(appContainer = appContainer),
            extras = extras
        )
        RefreshIndicator(onRefresh = viewModel::refresh)
        val state = viewModel.state
        InviteDetailScreen(
            detailState = state,
            onShare = {
                controller.navigateToShare(
                    uri = appContainer.linkProvider().shareUri(),
                    text = appContainer.textProvider().shareText()
                )
            },
            onLoadList = viewModel::loadList,
            onLoadMore = viewModel::loadMore,
            onInviteSupport = { controller.navigate("invite") },
            onRefresh = viewModel::refresh
        )
    }
}
