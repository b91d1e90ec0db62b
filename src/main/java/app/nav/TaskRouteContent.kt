/*
 * Hosts the task detail destination: it reads the "id" argument, gets a TaskEvidenceViewModel
 * keyed by that id, and connects TaskDetailScreen's callbacks to ViewModel methods or to
 * navigation. Targets are fixed route strings ("tasks", "wechatLogin", "enrollments",
 * "task-work"), plus an enrollment route built by RoutePaths. The enrollments and task-work paths
 * call dismissPrompt before they navigate. System back and the screen's own back callback both
 * lead to "tasks".
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.json.JSONArray
import app.ui.components.RefreshIndicator
import app.ui.task.TaskDetailScreen
import app.ui.task.TaskEvidenceViewModel
import app.nav.RoutePaths
import app.startup.AppContainer

class TaskRouteContent(
    private val navController: NavHostController,
    private val container: AppContainer
) {
    @Composable
    fun renderContent(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        class TaskViewModelFactory(private val container: AppContainer, private val id: String) :
            ViewModelProvider.Factory {
            override fun <T: ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST")
                return TaskEvidenceViewModel(container, id) as T
            }
        }
        // A missing arguments bundle or key yields an empty string instead of null, so the key and
        // the factory always receive a String.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Passing the id as the key gives each task id its own ViewModel in the entry's store, and
        // the factory runs only when no ViewModel exists for that key.
        val vm: TaskEvidenceViewModel = viewModel(
            key = id,
            factory = (TaskViewModelFactory(container, id))
        )
        // The callback handed to RefreshIndicator reloads the task detail through onBackPressed,
        // which calls loadDetail.
        RefreshIndicator.Effect({ onBackPressed(vm) })
        // System back goes to the "tasks" target (popped to, or opened once) instead of popping the
        // stack.
        BackHandler { navigateToTaskList(navController = navController, container = container) }
        val uiState = vm.getUiState()
        // The unnamed arguments must follow TaskDetailScreen's parameter order. The first lambda
        // is the in-screen back to "tasks". The screen's value is wrapped in a JSONArray before
        // submitAnswers, and the container's taskClient becomes shareSheetAction.
        TaskDetailScreen(uiState, { navigateToTasks(navController = navController, container = container) }, vm::loadDetail, { vm.submitAnswers(JSONArray(it)) }, { navigateToWechatLogin(navController = navController) }, { navigateToEnrollments(vm = vm, navController = navController) }, vm::dismissPrompt, vm::dismissRetryDialog, vm::refreshIfNeeded, vm::dismissSubmitDialog, shareSheetAction = container.taskClient, onSubmit = vm::selectIssue, onViewReport = { targetId -> navigateToDetail(navController = navController, targetId = targetId) }, onEnrollClick = { navigateToTaskWork(vm = vm, navController = navController) })
    }

    private fun navigateToTasks(navController: NavHostController, container: AppContainer) {
        // popUpTo("tasks") removes the entries above an existing "tasks" entry, and
        // launchSingleTop stops a second copy from being pushed when "tasks" is already on top.
        navController.navigateSafely("tasks") { popUpTo("tasks"); launchSingleTop = true }
    }

    private fun navigateToTaskList(navController: NavHostController, container: AppContainer) {
        navController.navigateSafely("tasks") { popUpTo("tasks"); launchSingleTop = true }
    }

    fun navigateToDetail(navController: NavHostController, targetId: String) {
        navController.navigateSafely(
            RoutePaths.enrollmentRoute(targetId)
        )
    }

    fun navigateToWechatLogin(navController: NavHostController) {
        navController.navigate("wechatLogin")
    }

    /**
     * The prompt is dismissed first, so it is already cleared when the user comes back to this
     * entry.
     */
    fun navigateToEnrollments(vm: TaskEvidenceViewModel, navController: NavHostController) {
        vm.dismissPrompt()
        navController.navigate("enrollments")
    }

    fun navigateToTaskWork(vm: TaskEvidenceViewModel, navController: NavHostController) {
        vm.dismissPrompt()
        navController.navigate("task-work")
    }

    /**
     * Reloads the detail from the ViewModel and has no navigation effect of its own.
     */
    fun onBackPressed(vm: TaskEvidenceViewModel) = vm.loadDetail()
}
