/*
 * Connects the reading screen's callbacks to view model actions, navigation routes and background
 * user data loads. Refresh and reload each start a view model action first and then launch a user
 * data load on the given scope without waiting for it. Opening an article stores the current scope
 * and category in the current back stack entry's saved state before navigating. The subscribed
 * flag and selected count come from the subscriptions state, checked against the current user id.
 */
package app.nav

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.model.ReadingSubscriptions
import app.startup.AppServices
import app.ui.components.ContentType
import app.ui.reading.ResultsViewModel
import app.ui.reading.ReadingScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ReadingNavContent(
    viewModel: ResultsViewModel,
    enabledTypes: Set<ContentType>,
    navController: NavHostController,
    container: AppServices,
    scope: CoroutineScope,
    mineGroups: Set<String>,
    subscriptionsState: State<ReadingSubscriptions?>,
    userIdState: State<*>
) {
    // Subscribed is true only when subscriptions exist, match the current user id, are enabled and
    // hold categories; null subscriptions give false and a null selected count. The subscribe
    // prompt shows to users who are not subscribed.
    ReadingScreen(
        state = viewModel.getState(),
        onRefresh = { refreshAndCollectMessages(viewModel, scope, container) },
        onLoadMore = viewModel::loadNextPage,
        onSelectCategory = viewModel::setQuery,
        onOpenArticle = { id -> openReadingItem(navController, viewModel, id) },
        onOpenWallet = { navigateToMine(navController, mineGroups) },
        onOpenSearch = { navigateToSearch(navController) },
        onBack = if (enabledTypes.contains(ContentType.Reading)) null else {
            { navigateToReadingFeed(navController, mineGroups) }
        },
        onConsumeMessage = viewModel::clearState,
        onRetry = { reloadAndCollect(viewModel, scope, container) },
        onSubscribe = { navigateToReadingSubscriptions(navController) },
        onOpenDirectory = viewModel::setScope,
        showDirectoryError = !(subscriptionsState.value?.let { subscriptions ->
            subscriptions.userId == userIdState.value &&
                subscriptions.enabled &&
                subscriptions.hasSubscriptions
        } ?: false),
        likedCategoryCount = subscriptionsState.value?.minSelected
    )
}

/**
 * With no current back stack entry both saves are skipped, but navigation to the article still
 * runs.
 */
private fun openReadingItem(
    controller: NavHostController,
    viewModel: ResultsViewModel,
    id: String
) {
    controller.currentBackStackEntry
        ?.savedStateHandle
        ?.set("readingScope", viewModel.getState().scope)
    controller.currentBackStackEntry
        ?.savedStateHandle
        ?.set<String?>("readingCategory", viewModel.getState().selectedCategoryId)
    controller.navigateSafely(RoutePaths.articleRoute(Uri.encode(id)))
}

private fun navigateToMine(controller: NavHostController, mineGroups: Set<String>) =
    navigateTab(mineGroups, controller, "mine")

private fun navigateToSearch(controller: NavHostController) =
    controller.navigateSafely("search")

/**
 * Returns the result of reloadResults; the launched load runs afterwards on scope and is never
 * awaited.
 */
private fun reloadAndCollect(
    viewModel: ResultsViewModel,
    scope: CoroutineScope,
    container: AppServices
) = viewModel.reloadResults().also {
    scope.launch { container.sessionService.syncProfile() }
}

private fun navigateToReadingSubscriptions(controller: NavHostController) =
    controller.navigateSafely("readingSubscriptions")

/**
 * Back from the page form of the feed goes to the start tab, as the entry's back does.
 */
private fun navigateToReadingFeed(controller: NavHostController, routes: Set<String>) =
    controller.navigateToTab(routes.firstOrNull() ?: "mine", routes)

/**
 * Same shape as reloadAndCollect, but starts with cancelAndReload instead.
 */
private fun refreshAndCollectMessages(
    viewModel: ResultsViewModel,
    scope: CoroutineScope,
    container: AppServices
) = viewModel.cancelAndReload().also {
    scope.launch { container.sessionService.syncProfile() }
}
