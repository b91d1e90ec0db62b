package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/**
 * The graph's registry of destination contents by route, filled as the graph is built, so a page
 * made of nodes can show another destination's content in place.
 */
class NavGraphArgs {
    val composables = mutableMapOf<String, @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit>()
}
