/*
 * Builds the reading-list screen. A back press goes home, and a view model is scoped to the
 * current user's key. A reading scope request arrives through the back stack entry's saved state
 * and is handed to a collector along with the view model. The list is wrapped in the module tab
 * host, whose option and scan callbacks navigate using the tab route set.
 */
package app.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.locals.localResourceBundle
import app.model.ResourceBundle
import app.reader.ReadingListViewModel
import app.ui.components.ContentType
import app.ui.components.ReadingSelection

internal class ReadingRouteContent2(
    private val controller: NavHostController,
    private val container: AppContainer,
    private val routes: Set<String>,
    private val tabRoutes: Set<String>
) {
    @Composable
    fun renderReadingScreen(scope: AnimatedContentScope, readingEntry: NavBackStackEntry) {
        // The handler is always enabled, so while this screen is composed every system back press
        // goes home instead of popping the back stack.
        BackHandler(enabled = true) { navigateBackHome(controller = controller, container = container) }
        // The same State object is updated on each recomposition, so a view model created once
        // still reads the latest bundle through it.
        val appState = rememberUpdatedState(localResourceBundle().current)
        val userKey = localResourceBundle().current.currentUser()?.key()
        // A different user key gives a different view model in this entry's store. When there is
        // no current user, the key is null and the default key is used.
        val viewModel: ReadingListViewModel = viewModel(
            key = userKey,
            factory = ReadingViewModelFactory(container = container, appState = appState)
        )
        // The value stays null until something writes a request under "readingScopeRequest".
        // Collection pauses while the entry's lifecycle is below STARTED.
        val pendingReadingScopeRequest = readingEntry.savedStateHandle
            .getStateFlow<String?>("readingScopeRequest", null)
            .collectAsStateWithLifecycle()
        // Reading the value during composition makes the current request string the effect's key.
        val requestFlow = readStringState(pendingReadingScopeRequest)

        // Restarts whenever a new reading scope request is handed over through the saved state
        LaunchedEffect(
            key1 = requestFlow,
            block = { ReadingScopeCollector(pendingReadingScopeRequest, viewModel, readingEntry).collect() }
        )

        composeModuleTabHost(
            activeType = ContentType.Reading,
            hostRoutes = routes,
            onOption = { type -> applyReadingOption(controller = controller, tabRoutes = tabRoutes, type = type) },
            onScan = { event -> applyScanEvent(controller = controller, tabRoutes = tabRoutes, event = event) }
        ) {
            ReadingListRoute(
                viewModel = viewModel,
                buttonRegistry = routes,
                controller = controller,
                container = container,
                tabRoutes = tabRoutes
            )
        }
    }

    /**
     * Reading state.value inside a composition subscribes that scope to later changes.
     */
    fun unwrapAppState(state: State<ResourceBundle>): ResourceBundle {
        return readAppState(state)
    }

    fun readAppState(state: State<ResourceBundle>): ResourceBundle {
        return state.value
    }

    fun readStringState(state: State<String?>): String? {
        return state.value
    }

    fun readRequestValue(state: State<String?>): String? {
        return readStringState(state)
    }

    private fun navigateBackHome(controller: NavHostController, container: AppContainer) {
        controller.navigateHome(
            thumbnailContainer = container.thumbnailProvider().thumbnailContainer(),
            videoSurface = container.videoProvider().videoSurface()
        )
    }

    fun applyReadingOption(controller: NavHostController, tabRoutes: Set<String>, type: ContentType) {
        navigateWithSet(controller, tabRoutes, tabRoute(type))
    }

    fun applyScanEvent(controller: NavHostController, tabRoutes: Set<String>, event: ReadingSelection) {
        handleNavEvent(controller = controller, event = event, hostRoutes = tabRoutes)
    }
}
