/*
 * Shows the support screen and turns its two callbacks into navigation. Going up calls
 * navigateHome with the thumbnail container and video surface taken from the container. The
 * contact action navigates to the "feedback" route.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.support.SupportScreen

internal class FeedbackRouteContent2(
    private val container: AppContainer,
    private val controller: NavHostController
) {
    @Composable
    fun renderFeedbackScreen(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SupportScreen(
            container = container,
            onUpClick = { navigateToHomeFromFeedback(controller = controller, container = container) },
            onContactAction = { navigateToFeedback(controller = controller) }
        )
    }

    /**
     * The thumbnail container and video surface are looked up when the click happens, not when the
     * screen is first composed.
     */
    private fun navigateToHomeFromFeedback(controller: NavHostController, container: AppContainer) {
        controller.navigateHome(
            thumbnailContainer = container.thumbnailProvider().thumbnailContainer(),
            videoSurface = container.videoProvider().videoSurface()
        )
    }

    private fun navigateToFeedback(controller: NavHostController) {
        controller.navigate("feedback")
    }
}
