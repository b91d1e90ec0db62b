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
import app.ui.components.RefreshIndicator
import app.ui.task.TaskDetailScreen
import app.ui.task.TaskEvidenceViewModel
import app.routes.PathEncoder
import app.core.AppContainer

class TaskRouteContent(
    private val navController: NavHostController,
    private val container: AppContainer
) {
    @Composable
    fun renderContent(animatedVisibilityScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The factory ignores modelClass and always builds a TaskEvidenceViewModel, so the
        // unchecked cast only holds when that type is requested.
        class TaskViewModelFactory(private val container: AppContainer, private val id: String) :
            ViewModelProvider.Factory {
            override fun <T: ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST")
                return TaskEvidenceViewModel(container, id) as T
            }
        }
        // A missing "id" argument gives an empty string instead of null, so the view model key is
        // never null.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Keying by id gives each task its own instance in this entry's store. Without the key, a
        // second id would get the first cached instance.
        val vm: TaskEvidenceViewModel = viewModel(
            key = id,
            factory = (TaskViewModelFactory(container, id))
        )
        RefreshIndicator.observe({ onBackPressed(vm) })
        // System back goes to the "tasks" target through handleBackTarget instead of popping the
        // stack.
        BackHandler { navigateToTaskList(navController = navController, container = container) }
        val taskClient = container.taskClient()
        val uiState = vm.getUiState()
        TaskDetailScreen.taskDetailScreenBody(uiState, { navigateToTasks(navController = navController, container = container) }, vm::loadDetail, vm::enroll, { navigateToWechatLogin(navController = navController) }, { navigateToEnrollments(vm = vm, navController = navController) }, vm::dismissPrompt, vm::dismissBindWall, vm::onReturnFromBind, vm::consumeMessage, taskClient = taskClient, onSelectIssue = vm::selectIssue, onDetail = { targetId -> navigateToDetail(navController = navController, targetId = targetId) }, onTaskWork = { navigateToTaskWork(vm = vm, navController = navController) })
    }

    private fun navigateToTasks(navController: NavHostController, container: AppContainer) {
        // Session and settings are read at the moment of navigation, so the back target uses the
        // current values.
        handleBackTarget(navController, "tasks", container.sessionStore().currentSession(), container.settingsStore().currentSettings())
    }

    private fun navigateToTaskList(navController: NavHostController, container: AppContainer) {
        handleBackTarget(navController, "tasks", container.sessionStore().currentSession(), container.settingsStore().currentSettings())
    }

    fun navigateToDetail(navController: NavHostController, targetId: String) {
        navController.navigateToRoute(
            PathEncoder.detailPath(targetId)
        )
    }

    fun navigateToWechatLogin(navController: NavHostController) {
        navController.navigate("wechatLogin")
    }

    fun navigateToEnrollments(vm: TaskEvidenceViewModel, navController: NavHostController) {
        // The prompt is cleared before leaving, so it is not left open in the view model state.
        vm.dismissPrompt()
        navController.navigate("enrollments")
    }

    fun navigateToTaskWork(vm: TaskEvidenceViewModel, navController: NavHostController) {
        vm.dismissPrompt()
        navController.navigate("task-work")
    }

    fun onBackPressed(vm: TaskEvidenceViewModel) = vm.loadDetail()
}
