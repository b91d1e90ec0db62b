/*
 * Renders the task list screen inside a tab host and links each of its callbacks either to the
 * task view model or to a navigation call on the controller. The theme's BrandStyle is wrapped in
 * updated state, so the view model's config lambda reads the latest value after later
 * recompositions. The view model is scoped to the current ViewModelStoreOwner and keyed by the
 * path of the theme node found by prefix. The tab host shows `tabs`, while tab clicks are routed
 * against `visibleTabs`.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.model.BrandStyle
import app.startup.AppContainer
import app.task.TaskListScreen
import app.task.TaskListViewModel
import app.ui.LocalBrandStyle
import app.ui.components.ContentType

class TaskScreenContent(
    private val tabs: Set<ContentType>,
    private val controller: NavHostController,
    private val visibleTabs: Set<ContentType>,
    private val container: AppContainer
) {
    /**
     * Reads the state's value on each call rather than copying it once, so a view model holding
     * this lambda sees the config current at call time.
     */
    private fun selectedState(state: State<BrandStyle>): BrandStyle = state.value

    /**
     * Turns the tab into a route name with tabRouteName and passes it, with the given set read as
     * route names, to navigateToTab.
     */
    private fun onTabSelected(controller: NavHostController, set: Set<ContentType>, tab: ContentType) =
        controller.navigateToTab(tabRouteName(tab), set.map { tabRouteName(it) }.toSet())

    private fun openHome(controller: NavHostController) =
        controller.navigateSafely("home")

    private fun openWallet(controller: NavHostController) =
        controller.navigate("wallet")

    private fun openEnrollments(controller: NavHostController) =
        controller.navigate("enrollments")

    private fun openTaskDetail(controller: NavHostController, id: String) =
        controller.navigateSafely("task/$id")

    private fun openTaskSearch(controller: NavHostController) =
        controller.navigate("task-search")

    private fun resetViewModel(viewModel: TaskListViewModel) = viewModel.reset()

    @Composable
    fun renderScreen(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The same State object survives recompositions while its value is replaced, which keeps
        // the factory lambda below from holding an outdated config.
        val state = rememberUpdatedState(LocalBrandStyle.current ?: BrandStyle.DEFAULT)
        val node = (LocalBrandStyle.current ?: BrandStyle.DEFAULT).findNodeByPrefix()
        // When no node matches, the key is null and the view model falls back to the default
        // per-class key, so all such cases share one instance.
        val key = node?.path
        // Called only when the store has no instance for the key; it ignores modelClass and extras
        // and always builds a TaskListViewModel.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                return TaskListViewModel(container) { selectedState(state) } as T
            }
        }
        // Fails at composition time, since a view model cannot be scoped without an owner.
        val owner = LocalViewModelStoreOwner.current ?: throw IllegalStateException(
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        )
        val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
        // Different node paths give separate view models in the same store, while returning with
        // the same path reuses the existing one and its state.
        val taskViewModel = viewModel<TaskListViewModel>(TaskListViewModel::class, owner, key, factory, extras)
        ModuleTabHost(
            tab = ContentType.Task,
            visibleTabs = tabs,
            onTabSelected = { route -> onTabSelected(controller, visibleTabs, ContentType.entries.first { tabRouteName(it) == route }) },
        ) {
            LaunchedEffect(taskViewModel) { resetViewModel(taskViewModel) }
            TaskListScreen(
                state = taskViewModel.state,
                onTaskClick = { id -> openTaskDetail(controller, id) },
                onManageEnrollmentsClick = { openEnrollments(controller) },
                // The end of the list appends the next page; loadNextPage only reloads the pages
                // already loaded.
                onLoadNextPage = { taskViewModel.prefetch() },
                onRefresh = { taskViewModel.pullToRefresh() },
                onRetry = { taskViewModel.refresh() },
                onDismissError = { taskViewModel.reset() },
                onSelectTaskType = { type -> taskViewModel.search(type) },
                onSearchSubmit = { openTaskSearch(controller) },
                // Back is only offered when the task tab is not part of the tab host.
                onBackClick = { openHome(controller) }.takeIf { ContentType.Task !in tabs },
                onWalletClick = { openWallet(controller) },
                // The entry tiles open the pages home's tiles open.
                onOpenSignIn = { controller.navigateSafely("signIn") },
                onOpenReading = { navigateTab(visibleTabs.map { tabRouteName(it) }.toSet(), controller, "reading") },
                onOpenInvite = { controller.navigateSafely("invite") },
                onPlayReward = { controller.navigateSafely("rewardVideo") },
                onOpenCoupon = { controller.navigateSafely("gifts") },
                onOpenMoney = { controller.navigateSafely("giftVouchers") },
            )
        }
    }
}
