/*
 * Hosts the feedback list screen in the navigation graph. It obtains a FeedbackListViewModel,
 * reloads it on resume when its state is stale, and connects each screen callback either to a view
 * model method or to a navigation call on the held controller. State goes from viewModel.state
 * into FeedbackScreen, and user actions come back through the passed method references.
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
import app.composer.FeedbackListViewModel
import app.feedback.FeedbackScreen
import app.startup.AppContainer
import app.nav.RoutePaths
import app.ui.components.RefreshIndicator

class FeedbackRoute(
    private val controller: NavHostController,
    private val appContainer: AppContainer,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The factory ignores modelClass and always builds FeedbackListViewModel from appContainer. By
        // default the model is scoped to this back stack entry.
        val viewModel: FeedbackListViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(
                    modelClass: Class<T>,
                    extras: CreationExtras,
                ): T = FeedbackListViewModel(appContainer) as T
            }
        )

        // Fires on every resume, including the first, but reloads only when isFresh reports false,
        // so returning to a list that is still fresh does not fetch it again.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            if (!viewModel.state.isFresh()) viewModel.reloadFeed()
        }

        // The indicator's refresh calls reloadFeed, while the screen's retry calls refresh; these
        // are separate view model methods.
        RefreshIndicator(onRefresh = { viewModel.reloadFeed() })

        // Order problems go to my orders (the graph's shopOrders takes no filter or user id).
        FeedbackScreen(
            state = viewModel.state,
            onRetry = viewModel::refresh,
            onFilterChange = viewModel::selectFilter,
            onLoadMore = viewModel::loadMore,
            onOpenCreate = { navigateToFeedbackNew(controller) },
            onOpenFeedback = { navigateToFeedback(controller, it) },
            onConsumeMessage = viewModel::consumeMessage,
            onOpenOrders = {
                navigateTo(controller, "shopOrders")
            },
        )
    }

    private companion object {
        fun navigateToFeedbackNew(controller: NavHostController) {
            // restoreState brings back any state the navigation library saved earlier for the
            // feedbackNew destination, instead of starting it empty.
            controller.navigate("feedbackNew") { restoreState = true }
        }
        fun navigateToFeedback(controller: NavHostController, id: String) {
            navigateTo(controller, RoutePaths.feedbackRoute(id))
        }
    }
}
