/*
 * Connects the reading screen's callbacks to view model actions, navigation routes and background
 * user data loads. Refresh and reload each start a view model action first and then launch a user
 * data load on the given scope without waiting for it. Opening an article stores the current scope
 * and category in the current back stack entry's saved state before navigating. The subscribed
 * flag and selected count come from the subscriptions state, checked against the current user id.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.model.ReadingSubscriptions
import app.startup.AppServices
import app.ui.components.ContentType
import app.ui.reading.ResultsViewModel
import app.ui.reading.renderReadingScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ReadingNavContent(
    viewModel: ResultsViewModel,
    enabledTypes: Set<ContentType>,
    navController: NavHostController,
    container: AppServices,
    scope: CoroutineScope,
    mineGroups: Set<ContentType>,
    subscriptionsState: State<ReadingSubscriptions?>,
    userIdState: State<*>
) {
    // Subscribed is true only when subscriptions exist, match the current user id, are active and
    // are not pending; null subscriptions give false and a null selected count.
    renderReadingScreen(
        state = viewModel.state,
        onRefresh = { refreshAndCollectMessages(viewModel, scope, container) },
        onLoadMore = viewModel::loadMore,
        onCategoryQueryChange = viewModel::selectCategory,
        onOpenArticle = { id -> openReadingItem(navController, viewModel, id) },
        onOpenMine = { navigateToMine(navController, mineGroups) },
        onOpenSearch = { navigateToSearch(navController) },
        onOpenFeed = if (enabledTypes.contains(ContentType.Reading)) null else {
            { navigateToReadingFeed(navController, container) }
        },
        onDismissMessage = viewModel::consumeMessage,
        onReload = { reloadAndCollect(viewModel, scope, container) },
        onOpenSubscriptions = { navigateToReadingSubscriptions(navController) },
        onSelectScope = viewModel::selectScope,
        subscribed = subscriptionsState.value?.let { subscriptions ->
            subscriptions.userId == userIdState.value &&
                subscriptions.isActive &&
                !subscriptions.isPending
        } ?: false,
        selectedCount = subscriptionsState.value?.minSelected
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
        ?.set("readingScope", viewModel.state.scope)
    controller.currentBackStackEntry
        ?.savedStateHandle
        ?.set<String?>("readingCategory", viewModel.state.selectedCategoryId)
    controller.navigateTo(ReadingRouteKeys.articleRoute(id))
}

private fun navigateToMine(controller: NavHostController, mineGroups: Set<ContentType>) =
    controller.navigateMountedRoute(mineGroups, "mine")

private fun navigateToSearch(controller: NavHostController) =
    controller.navigate("search")

/**
 * Returns the result of reloadResults; the launched load runs afterwards on scope and is never
 * awaited.
 */
private fun reloadAndCollect(
    viewModel: ResultsViewModel,
    scope: CoroutineScope,
    container: AppServices
) = viewModel.reloadResults().also {
    scope.launch { container.userDataLoader.load() }
}

private fun navigateToReadingSubscriptions(controller: NavHostController) =
    controller.navigate("readingSubscriptions")

/**
 * The source and token are read when the callback fires, not when the screen is composed.
 */
private fun navigateToReadingFeed(controller: NavHostController, container: AppServices) =
    controller.openReadingFeed(
        source = container.remoteConfig.readingSource(),
        token = container.tokenSource.currentToken()
    )

/**
 * Same shape as reloadAndCollect, but starts with cancelAndReload instead.
 */
private fun refreshAndCollectMessages(
    viewModel: ResultsViewModel,
    scope: CoroutineScope,
    container: AppServices
) = viewModel.cancelAndReload().also {
    scope.launch { container.userDataLoader.load() }
}
