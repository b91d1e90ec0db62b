/*
 * Routes of the family area that the graph opens: the family page (FamilyViewModel made by
 * GroupViewModelFactory over the brand style), a member's detail through DetailScreenContent, and
 * the scan through PeekRouteContent.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.model.BrandStyle
import app.startup.AppContainer
import app.ui.LocalBrandStyle
import app.ui.family.FamilyPage
import app.ui.family.FamilyViewModel

@Composable
internal fun AnimatedContentScope.FamilyScreen(navController: NavHostController, container: AppContainer) {
    val style = rememberUpdatedState<Any>(LocalBrandStyle.current ?: BrandStyle.DEFAULT)
    val viewModel: FamilyViewModel = viewModel(factory = remember(container) { GroupViewModelFactory(container, style) })
    FamilyPage(
        viewModel,
        onBack = { navController.navigateBack(modules = container.remoteConfig.style, gate = container.tokenSource.featureSet) },
        onMember = { navController.navigateSafely("family/member/${it.memberId}") },
    )
}

@Composable
internal fun AnimatedContentScope.FamilyMemberScreen(
    navController: NavHostController,
    container: AppContainer,
    backStackEntry: NavBackStackEntry,
) {
    DetailScreenContent(navController, container).DetailContent(this, backStackEntry)
}

@Composable
internal fun AnimatedContentScope.ScanScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("scan") }
    with(PeekRouteContent(navController, container)) { composePeekScreen(entry) }
}

/** The brand style the graph's composition state holds. */
internal fun groupStyleOf(state: State<Any?>): BrandStyle = state.value as BrandStyle
