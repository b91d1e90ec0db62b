/*
 * Routes of the enrolment pages that the graph opens: my enrolment applications (task-work) and
 * the execution records with their release (enrollments), and an execution's detail
 * (enrollment/{id}).
 */
package app.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.NotifyState

@Composable
internal fun AnimatedContentScope.TaskWorkScreen(container: AppContainer, navController: NavHostController) {
    // Looked up by route rather than taken as a parameter, and remembered per controller so the
    // lookup runs once; Navigation's getBackStackEntry throws if no "task-work" entry is on the
    // stack.
    val entry = remember(navController) { navController.getBackStackEntry("task-work") }
    EnrollmentsScreenContent(container, navController).Content(this, entry)
}

@Composable
internal fun AnimatedContentScope.EnrollmentsScreen(container: AppContainer, navController: NavHostController, routes: Set<String>) {
    // Same lookup as task-work, for the "enrollments" entry; routes goes to the adapter unchanged.
    val entry = remember(navController) { navController.getBackStackEntry("enrollments") }
    FeedbackNavScreen(container, navController, routes).RenderScreen(this, entry)
}

@Composable
internal fun AnimatedContentScope.EnrollmentScreen(
    container: AppContainer,
    navController: NavHostController,
    context: Context,
    enrollState: State<Long>,
    notifyState: NotifyState,
    backStackEntry: NavBackStackEntry,
) {
    // Unlike the two list routes, the entry comes from the caller rather than a lookup by route,
    // and the enrolment and notice states go along with it.
    WalletRouteContent(container, navController, context, notifyState, enrollState).invoke(this, backStackEntry)
}
