/*
 * Connects the task list screen's callbacks to navigation, to the session controller and to
 * repository calls. content() draws a refresh indicator and TaskListContent, handing each callback
 * a lambda or method reference that routes to a companion helper. Helpers that touch data first
 * call a SessionController method directly, then launch a repository call on the supplied scope
 * without waiting for it. Navigation helpers push either a fixed route string or a route built by
 * PathEncoder from an id. Subscription state and the user id are read from Compose State objects
 * during composition, so a change to either recomposes content().
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.routes.PathEncoder
import app.subscriptions.SubscriptionsState
import app.ui.components.ContentType
import app.ui.components.RefreshIndicator
import app.ui.reading.ReadingPanel
import app.ui.task.SessionController
import app.ui.task.TaskListContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavHostContent(
    private val sessionController: SessionController,
    private val scope: CoroutineScope,
    private val appContainer: AppContainer,
    private val contentTypes: Set<ContentType>,
    private val navController: NavHostController,
    private val readingPanel: ReadingPanel,
    private val readingRoutes: Set<String>,
    private val subscriptionsState: State<SubscriptionsState?>,
    private val userIdState: State<String?>,
) {
    @Composable
    fun content() {
        // Pull-to-refresh claims a reward and then refetches subscriptions in the background.
        RefreshIndicator(onRefresh = { reloadFeed(sessionController, scope, appContainer) })
        TaskListContent(
            state = sessionController.state,
            onRefresh = sessionController::loadMore,
            onMarkAllRead = { markAllRead(sessionController, scope, appContainer) },
            onOpenTask = { navigateToDetail(navController, it) },
            onOpenEnrollments = { navigateToEnrollments(navController) },
            onSync = { syncData(sessionController, scope, appContainer) },
            onSignIn = { navigateToSignIn(navController) },
            onCheckIn = sessionController::sign,
            onReading = { navigateToReading(readingRoutes, navController) },
            onInvite = { navigateToInvite(navController) },
            onOpenReading = readingPanel::open,
            onDismissTransient = sessionController::consumeMessage,
            onReloadDeferred = { reloadFeedDeferred(sessionController, scope, appContainer) },
            onOpenReadingDeferred = readingPanel::open,
            onTaskSearch = { navigateToTaskSearch(navController) },
            onCoupons = { navigateToCoupons(navController) },
            onGifts = { navigateToGifts(navController) },
            onItem = { navigateToItem(navController, it) },
            onKeyword = sessionController::selectType,
            // The profile entry is hidden when the task content type is shown
            onProfile = if (ContentType.Task in contentTypes) {
                // Passing null rather than a lambda tells TaskListContent there is no profile
                // action; for example, contentTypes = {Task} gives null, while an empty set gives
                // the navigation lambda.
                null
            } else {
                { navigateToProfile(navController, appContainer) }
            },
            onWallet = { navigateToWallet(navController) },
            subscriptionPending = subscriptionsState.value?.run {
                // True only when subscription state exists, belongs to the current user, is
                // enabled and has no subscriptions. A null state makes run yield null, and the ==
                // true check turns that into false. For example, userId "a" with current user "a",
                // enabled and hasSubscriptions false gives true; if the current user id is null,
                // the ids differ and the result is false.
                userId == userIdState.value && enabled && !hasSubscriptions
            } == true,
            minSelected = subscriptionsState.value?.minSelected,
            onReadingSubscriptions = { navigateToReadingSubscriptions(navController) },
        )
    }

    private companion object {

        fun navigateToProfile(
            navController: NavHostController,
            appContainer: AppContainer,
        ) {
            // The user id and token are read when the click happens rather than during
            // composition, so the profile opens with the values current at that moment.
            val currentUserId = appContainer.userRepository().currentUserId()
            val token = appContainer.authRepository().token()
            openUserProfile(navController, userId = currentUserId, token = token)
        }

        fun reloadFeed(
            sessionController: SessionController,
            scope: CoroutineScope,
            appContainer: AppContainer,
        ) {
            sessionController.claimReward()
            // The controller call completes before the coroutine starts. The subscriptions result
            // is not used here, and the coroutine's lifetime is tied to the supplied scope.
            scope.launch {
                appContainer.subscriptionsRepository().getSubscriptions()
            }
        }

        fun markAllRead(
            sessionController: SessionController,
            scope: CoroutineScope,
            appContainer: AppContainer,
        ) {
            // Rewards are refreshed synchronously, while marking messages read runs in the
            // background; nothing orders the completion of the two.
            sessionController.refreshRewards()
            scope.launch {
                appContainer.messageRepository().markAllRead()
            }
        }

        /**
         * With Navigation's string routes, each fixed name must match a destination registered in
         * the graph, or navigate throws.
         */
        fun navigateToTaskSearch(navController: NavHostController) = navController.navigate("task-search")

        fun navigateToCoupons(navController: NavHostController) = navController.navigate("coupons")

        fun navigateToGifts(navController: NavHostController) = navController.navigate("gifts")

        /**
         * The destination string comes from PathEncoder, so the id's encoding is decided there,
         * not here.
         */
        fun navigateToDetail(
            navController: NavHostController,
            id: String,
        ) = navigateToRoute(navController, PathEncoder.detailRoute(id))

        fun navigateToItem(
            navController: NavHostController,
            id: String,
        ) {
            navigateToRoute(navController, PathEncoder.itemRoute(id))
        }

        fun navigateToEnrollments(navController: NavHostController) = navController.navigate("enrollments")

        fun syncData(
            sessionController: SessionController,
            scope: CoroutineScope,
            appContainer: AppContainer,
        ) {
            // Unlike reloadFeed, this calls initialize() on the controller before refetching
            // subscriptions.
            sessionController.initialize()
            scope.launch {
                val subscriptionsRepository = appContainer.subscriptionsRepository()
                subscriptionsRepository.getSubscriptions()
            }
        }

        fun navigateToSignIn(navController: NavHostController) = navController.navigate("signIn")

        fun navigateToWallet(navController: NavHostController) = navController.navigate("wallet")

        /**
         * The "reading" key and the caller's route set are passed on to setRouteSet, which decides
         * the navigation.
         */
        fun navigateToReading(
            routes: Set<String>,
            navController: NavHostController,
        ) = setRouteSet(routes, navController, "reading")

        fun navigateToReadingSubscriptions(navController: NavHostController) = navController.navigate("readingSubscriptions")

        fun navigateToInvite(navController: NavHostController) = navController.navigate("invite")

        /**
         * Runs the same steps as reloadFeed, in the same order, under a separate callback.
         */
        fun reloadFeedDeferred(
            sessionController: SessionController,
            scope: CoroutineScope,
            appContainer: AppContainer,
        ) {
            sessionController.claimReward()
            scope.launch {
                val subscriptionsRepository = appContainer.subscriptionsRepository()
                subscriptionsRepository.getSubscriptions()
            }
        }
    }
}
