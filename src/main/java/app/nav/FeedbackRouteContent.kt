/*
 * Shows CompanyScreen with the app services and two callbacks: Back goes back as the page's brand
 * config says, and the contact callback navigates to the "feedback" route.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.company.CompanyScreen
import app.startup.AppServices

internal class FeedbackRouteContent(
    private val services: AppServices,
    private val controller: NavHostController,
) {

    @Composable
    fun AnimatedContentScope.composeFeedbackScreen(
        entry: NavBackStackEntry,
    ) {
        CompanyScreen(
            container = services,
            onBack = remember(controller, services) {
                {
                    // The style and features are read at click time, so later changes are used.
                    controller.navigateBack(modules = services.remoteConfig.style, gate = services.tokenSource.featureSet)
                }
            },
            onContact = remember(controller) {
                { controller.navigateSafely("feedback") }
            },
        )
    }
}
