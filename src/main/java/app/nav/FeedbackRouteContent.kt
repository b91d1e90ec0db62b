/*
 * Shows CompanyScreen with the app services and two callbacks: Back returns home using the current
 * account and settings, and the form callback navigates to the "feedback" route.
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
            services = services,
            onBack = remember(controller, services) {
                {
                    // Both stores are read at click time, so account or settings changes made
                    // later are used.
                    controller.navigateHome(
                        account = services.accountStore.currentAccount,
                        settings = services.settingsStore.currentSettings,
                    )
                }
            },
            onOpenFeedbackForm = remember(controller) {
                { controller.navigate("feedback") }
            },
        )
    }
}
