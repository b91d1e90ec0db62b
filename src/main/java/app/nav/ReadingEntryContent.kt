/*
 * Renders the reading screen for one navigation entry. It builds a ResultsViewModel keyed to the
 * selected theme config and collects the refresh and subscription flows. It restarts collectors
 * when subscriptions change and on every resume, and consumes scope requests posted to the entry's
 * saved state. All of this state then feeds ReadingNavContent inside the module tab host, while
 * back presses and tab clicks go through the companion helpers.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppServices
import app.model.BrandStyle
import app.ui.components.ContentType
import app.ui.reading.ResultsViewModel
import app.ui.LocalBrandStyle
import kotlinx.coroutines.launch

internal class ReadingEntryContent(
    private val controller: NavHostController,
    private val services: AppServices,
    private val tabs: Set<ContentType>,
    private val routes: Set<String>,
) {
    @Composable
    fun AnimatedContentScope.renderReadingScreen(readingEntry: NavBackStackEntry) {
        // Back does not pop this entry. It jumps to the start tab, the first of the mounted routes.
        BackHandler { navigateUpOnDismiss(controller, routes) }
        // Wrapped in rememberUpdatedState so the factory, which is built once per key, reads the
        // latest theme rather than the one captured at first composition.
        val selectedConfigState = rememberUpdatedState(LocalBrandStyle.current ?: BrandStyle.DEFAULT)
        // The view model is keyed by the page key of the brand style in use.
        val navEntryKey = LocalBrandStyle.current?.pageKey
        val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // Back stack entries and other owners with a default factory supply their default extras;
        // any other owner gets empty extras.
        val creationExtras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
            viewModelStoreOwner.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
        // A null node path gives a null key, so the store's default key for ResultsViewModel is
        // used. Each distinct path gets its own instance.
        val readingViewModel: ResultsViewModel =
            viewModel(
                viewModelStoreOwner = viewModelStoreOwner,
                key = navEntryKey,
                factory = ResultsViewModelFactory(services, selectedConfigState),
                extras = creationExtras,
            )
        val userId = services.storage.accountKey.collectAsStateWithLifecycle()
        val readingScope = rememberCoroutineScope()
        val subs = services.userDataLoader.subscriptionStateFlow.collectAsStateWithLifecycle()
        val subsKey = subs.value
        // LaunchedEffect cancels this collector and starts it again whenever the subscription list
        // value changes.
        LaunchedEffect(subsKey) { readingFlowCollector(services) }
        // On each resume, a pending reload runs first. Then a new state collector starts in
        // readingScope, which is cancelled when the screen leaves composition.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            readingViewModel.reloadIfPending()
            readingScope.launch { readingStateCollector(services) }
        }
        // Other screens post a scope request through this entry's saved state handle; null means
        // no request is waiting.
        val scopeRequestState =
            readingEntry.savedStateHandle.getStateFlow<String?>("readingScopeRequest", null)
                .collectAsStateWithLifecycle()
        val scopeRequest = scopeRequestState.value
        // The consumer runs again only when the request value changes.
        LaunchedEffect(scopeRequest) { scopeRequestConsumer(scopeRequestState, readingViewModel, readingEntry) }

        ModuleTabHost(
            tab = ContentType.Reading,
            visibleTabs = tabs,
            onTabSelected = { route -> onReadingTabSelected(controller, routes, route) },
        ) {
            ReadingNavContent(
                viewModel = readingViewModel,
                enabledTypes = tabs,
                navController = controller,
                container = services,
                scope = readingScope,
                mineGroups = routes,
                subscriptionsState = subs,
                userIdState = userId,
            )
        }
    }

    private companion object {
        private fun navigateUpOnDismiss(
            controller: NavHostController,
            routes: Set<String>,
        ) {
            controller.navigateToTab(routes.firstOrNull() ?: "mine", routes)
        }

        private fun onReadingTabSelected(
            controller: NavHostController,
            routes: Set<String>,
            tab: String,
        ) {
            // Switches tabs through the mounted route set, using the tab's route name.
            navigateTab(routes, controller, tab)
        }
    }

}
