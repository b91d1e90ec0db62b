/*
 * Shows the enrollments list in the navigation host. RenderScreen gets an
 * EnrollmentReleaseViewModel from an inline factory that passes the container, reads the model's
 * state and hands enrollmentsScreenContent a callback for each model method and for each
 * navigation lambda. The companion helpers hold every navigation call, so the composable only
 * forwards the controller and the route set. The RefreshIndicator and the content share the same
 * model instance.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.RefreshIndicator
import app.task.EnrollmentReleaseViewModel
import app.ui.task.enrollmentsScreenContent

/**
 * Enrollments screen: creates its own view model and wires its actions to navigation.
 */
internal class FeedbackNavScreen(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
    private val routeSet: Set<String>
) {
    @Composable
    fun RenderScreen(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // viewModel returns the instance already stored for the current owner on later
        // recompositions, so the factory runs only when no instance exists yet.
        val model: EnrollmentReleaseViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds EnrollmentReleaseViewModel. This is
                // correct only because that is the type requested here.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                    EnrollmentReleaseViewModel(appContainer) as T
            }
        )
        // The indicator's submit goes through submitAction, which calls refreshSilently rather
        // than the refresh used by onRefresh.
        RefreshIndicator(
            /* submit = */ { submitAction(model) }
        )
        val uiState = model.run { state }
        // The trailing lambda gets a raw route string and navigates to RoutePaths.enrollmentRoute
        // of it, not to the string itself.
        enrollmentsScreenContent(
            /* state = */ uiState,
            /* onBack = */ { popBackAction(navController, appContainer) },
            /* onRefresh = */ model::refresh,
            /* onLoadMore = */ model::loadMore,
            /* onSelectFilter = */ model::setPage,
            /* onRequestCancel = */ model::setEnrollmentId,
            /* onDismissCancelConfirm = */ model::clearEnrollmentId,
            /* onCancel = */ model::releaseEnrollment,
            /* onOpenTasks = */ { openTasks(routeSet, navController) },
            /* onOpenNewFeedback = */ { navigateToNewFeedback(navController) },
            /* onConsumeMessage = */ model::dismissDialog,
        ) { route: String -> navigateToRoute(navController, route) }
    }
    companion object {
        /**
         * Back returns to the page that opened the list.
         */
        private fun popBackAction(controller: NavHostController, c: AppContainer) {
            // If the back stack has nothing to pop, popBackStack returns false, the result is
            // discarded and the screen stays.
            controller.popBackStack()
        }
        private fun openTasks(
            set: Set<String>,
            controller: NavHostController
        ) = navigateTab(set, controller, "tasks")
        /**
         * restoreState brings back the feedbackNew state only if an earlier navigation saved it.
         */
        private fun navigateToNewFeedback(controller: NavHostController) = controller.navigate("feedbackNew") {
            restoreState = true
        }
        private fun navigateToRoute(controller: NavHostController, route: String) {
            // No launchSingleTop is set, so each call adds another back stack entry, even for the
            // same route.
            controller.navigate(RoutePaths.enrollmentRoute(route))
        }
        private fun submitAction(model: EnrollmentReleaseViewModel) = model.refreshSilently()
    }
}
