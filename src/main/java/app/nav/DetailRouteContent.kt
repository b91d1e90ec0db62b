/*
 * Shows the detail screen for the entry's "id" argument, using an empty string when it is absent,
 * and pops the back stack on back.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.ui.detail.DetailScreen

class DetailRouteContent(private val controller: NavHostController) {

    @Composable
    fun AnimatedContentScope.DetailEntryContent(entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id").orEmpty()
        DetailScreen(id = id, onBack = { popBack(controller) })
    }

}

private fun popBack(controller: NavHostController) {
    controller.popBackStack()
}
