/*
 * The hall as the task tab's adapter calls it: the view model's state read into the hall
 * screen's state, and the adapter's callbacks handed to the hall screen.
 */
package app.task

import androidx.compose.runtime.Composable
import app.ui.task.TaskListState as HallState

/**
 * Renders the hall by adapting TaskListState and the caller's callbacks to the hall screen in
 * app.ui.task. It keeps no state of its own, so each recomposition rebuilds the hall state from
 * the given state. Callbacks with defaults do nothing, so a caller that omits one gets a button
 * that does nothing when pressed.
 */
@Composable
fun TaskListScreen(
    state: TaskListState,
    onTaskClick: (String) -> Unit,
    onManageEnrollmentsClick: () -> Unit,
    onLoadNextPage: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onDismissError: () -> Unit,
    onSearchSubmit: () -> Unit,
    onBackClick: (() -> Unit)?,
    onWalletClick: () -> Unit,
    onSelectTaskType: (String) -> Unit = {},
    onOpenSignIn: () -> Unit = {},
    onOpenReading: () -> Unit = {},
    onOpenInvite: () -> Unit = {},
    onPlayReward: () -> Unit = {},
    onOpenCoupon: () -> Unit = {},
    onOpenMoney: () -> Unit = {},
) {
    // Fields are renamed, not converted: searchQuery becomes selectedType, and
    // completedAssignmentsCount stays nullable as awaitingReward. refreshError is the message that
    // onDismissError consumes. onOpenSignIn is passed as both onOpenSignIn and onSign, so both
    // actions lead to the same place.
    app.ui.task.TaskListScreen(
        state = HallState(
            loading = state.isLoading,
            loaded = state.hasLoadedOnce,
            refreshing = state.isRefreshing,
            tasks = state.items,
            selectedType = state.searchQuery,
            taskTypes = state.filters,
            flags = state.featureFlags,
            page = state.page,
            hasMore = state.hasMorePages,
            loadingMore = state.isPrefetchingMore,
            pageError = state.prefetchError,
            wallet = state.checkInSummary,
            walletLoaded = state.hasCheckInLoaded,
            enrollmentsLoaded = state.hasActiveLoaded,
            enrollmentTotal = state.activeAssignmentsCount,
            awaitingReward = state.completedAssignmentsCount,
            error = state.assignmentError,
            message = state.refreshError,
        ),
        onLoadMore = onLoadNextPage,
        onRefresh = onRefresh,
        onOpenTask = onTaskClick,
        onOpenEnrollments = onManageEnrollmentsClick,
        onRetry = onRetry,
        onOpenSignIn = onOpenSignIn,
        onSign = onOpenSignIn,
        onOpenReading = onOpenReading,
        onOpenInvite = onOpenInvite,
        onPlayReward = onPlayReward,
        onOpenCoupon = onOpenCoupon,
        onOpenMoney = onOpenMoney,
        onConsumeMessage = onDismissError,
        onSearch = onSearchSubmit,
        onSelectTaskType = onSelectTaskType,
        onBack = onBackClick,
        onOpenWallet = onWalletClick,
    )
}
