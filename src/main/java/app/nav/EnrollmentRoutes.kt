/*
 * Routes of the enrolment pages that the graph opens: my enrolment applications (task-work) and
 * the execution records with their release (enrollments).
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import app.startup.AppContainer

@Composable
internal fun AnimatedContentScope.TaskWorkScreen(container: AppContainer, navController: NavHostController) {
    val entry = remember(navController) { navController.getBackStackEntry("task-work") }
    EnrollmentsScreenContent(container, navController).Content(this, entry)
}

@Composable
internal fun AnimatedContentScope.EnrollmentsScreen(container: AppContainer, navController: NavHostController, routes: Set<String>) {
    val entry = remember(navController) { navController.getBackStackEntry("enrollments") }
    FeedbackNavScreen(container, navController, routes).RenderScreen(this, entry)
}
