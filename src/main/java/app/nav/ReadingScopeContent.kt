/*
 * Shows the subscription panel backed by a ReadingViewModel built through a ViewModelFactory over
 * the container, and wires its back, login and open-all actions to navigation. Open-all leaves an
 * "all" request under "readingScopeRequest" in the saved state of the "reading" entry, reusing
 * that entry when it is already on the back stack.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import subscriptions.subscriptionPanel
import app.reader.ReadingViewModel
import di.AppContainer

class ReadingScopeContent(private val controller: NavHostController, private val container: AppContainer) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val viewModel = viewModel<ReadingViewModel>(factory = ViewModelFactory(container))

        subscriptionPanel(
            viewModel = viewModel,
            onBack = { popBack(controller) },
            onWechatLogin = { navigateToWechatLogin(controller) },
            onOpenAll = { openReadingAll(scope, controller) },
        )
    }

    companion object {
        private fun popBack(controller: NavHostController) { controller.popBackStack() }

        fun navigateToWechatLogin(controller: NavHostController) { controller.navigate("wechatLogin") }

        fun openReadingAll(scope: AnimatedContentScope, controller: NavHostController) {
            // getBackStackEntry throws when the route is not on the back stack, so runCatching
            // turns that case into null and selects the else branch.
            val entry = runCatching { controller.getBackStackEntry("reading") }.getOrNull()

            if (entry != null) {
                entry.savedStateHandle.set("readingScopeRequest", "all")

                // Pops back to the existing reading entry without removing it, so it finds the
                // request just written.
                controller.popBackStack("reading", false)
            } else {
                controller.navigate("reading") {
                    popUpTo("readingSubscriptions") { inclusive = true }
                }

                // Written after navigate, so the current entry is the new reading entry that
                // replaced readingSubscriptions.
                controller.currentBackStackEntry?.savedStateHandle?.set("readingScopeRequest", "all")
            }
        }
    }
}
