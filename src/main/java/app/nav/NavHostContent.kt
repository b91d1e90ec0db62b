/*
 * Supplies the composable body for NavHost routes by getting a FeedViewModel and a
 * WelfareClaimViewModel from the current ViewModelStoreOwner, each through a factory that builds
 * that one type from the AppContainer. It then shows StyledScaffold with a Home title. Home-tab
 * and reading-selection events from the scaffold become navigation calls on the controller, and
 * both calls receive the same route set. The scaffold's content slot renders NavContent with both
 * view models, the reading panel, the navigation objects, the animation scope, the context and the
 * message state.
 */
package app.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.components.AppMessageState
import app.ui.components.ContentType
import app.ui.components.ReadingSelection
import app.ui.components.StyledScaffold
import app.ui.discover.FeedViewModel
import app.ui.discover.WelfareClaimViewModel
import di.AppContainer
import reading.ReadingPanel

/**
 * NavHost 路由的 composable 内容: 创建所需 ViewModel 并渲染 StyledScaffold。
 */
internal class NavHostContent(
    private val controller: NavHostController,
    private val routes: Set<String>,
    private val container: AppContainer,
    private val readingPanel: ReadingPanel,
    private val context: Context,
    private val messageState: AppMessageState,
) {

    // ===== StateViewModelFactory =====
    class StateViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
        /**
         * Returns a FeedViewModel for whatever class is requested, and composeContent only asks it
         * for a FeedViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            return FeedViewModel(container) as T
        }
    }

    class AuthViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
        /**
         * Likewise ignores modelClass and always returns a WelfareClaimViewModel, matching the
         * single request made with it below.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            return WelfareClaimViewModel(container) as T
        }
    }

    // ===== onHome + onNav =====
    private fun onHomeEvent(
        controller: NavHostController,
        routes: Set<String>,
        page: ContentType,
    ) {
        // Maps the tapped ContentType to its tab route through tabRoute, and navigateWithSet also
        // receives the known route set.
        controller.navigateWithSet(routes, tabRoute(page))
    }

    private fun onNavEvent(
        controller: NavHostController,
        routes: Set<String>,
        page: ReadingSelection,
    ) {
        // Reading selections go to the controller extension with the same route set that tab
        // navigation uses.
        controller.handleNavEvent(page, routes)
    }

    @Composable
    fun composeContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val ownerOpt = LocalViewModelStoreOwner.current
        // Throws IllegalStateException with this message when no owner is provided.
        val owner = checkNotNull(ownerOpt) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
        // Both view models share one owner, so they are stored and cleared together; a new factory
        // object is built on each recomposition, but create runs only when the store holds no
        // instance of that type yet.
        val stateVM: FeedViewModel = viewModel(
            viewModelStoreOwner = owner,
            factory = StateViewModelFactory(container)
        )
        val authVM: WelfareClaimViewModel = viewModel(
            viewModelStoreOwner = owner,
            factory = AuthViewModelFactory(container)
        )
        // The lambdas capture the class's controller and routes and pass them explicitly to
        // helpers whose parameters shadow the same-named properties.
        val onHome: (ContentType) -> Unit = { page -> onHomeEvent(controller, routes, page) }
        val onNav: (ReadingSelection) -> Unit = { page -> onNavEvent(controller, routes, page) }
        StyledScaffold.Show(
            topBarTitle = ContentType.Home,
            onHome = onHome,
            onNav = onNav,
            showResult = {
                NavContent(
                    stateVM, authVM, readingPanel,
                    controller, routes, scope, context, messageState
                )
            }
        )
    }
}
