/*
 * Renders the task tab. It keys a SessionController to the current resource node, collects the
 * container's subscriptions and title flows, and passes them with the navigation objects into
 * NavHostContent inside composeModuleTabHost. Tab clicks and confirmed selections go to companion
 * helpers that navigate within enabledRoutes. A LaunchedEffect runs ObserveLoopCoroutine again
 * each time the title changes. readSessionValue is also used by NavStateGetter.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.model.ReadingSubscriptions
import app.model.ResourceBundle
import app.model.TreeNode
import app.ui.components.ContentType
import app.ui.components.ReadingSelection
import app.ui.locals.LocalResourceBundle
import app.ui.reading.ReadingPanel
import app.ui.task.SessionController

/**
 * Task screen: creates its session view model, collects the container's state flows
 * and hands them to composeModuleTabHost with the Task tab active.
 */
internal class TasksNavScreen(
    private val appContainer: AppContainer,
    private val routeSet: Set<String>,
    private val navController: NavHostController,
    private val enabledRoutes: Set<String>,
    private val readingPanel: ReadingPanel
) {
    /**
     * Both callbacks bind navController and enabledRoutes, so the tab host supplies only the
     * clicked tab or the confirmed selection.
     */
    private fun selectTab(w: ContentType) = onTaskAction(navController, enabledRoutes, w)
    private fun confirmSelection(y: ReadingSelection) = onDialogAction(navController, enabledRoutes, y)
    @Composable
    fun RenderScreen(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // rememberUpdatedState keeps one State object across recompositions but updates its value,
        // so the factory below reads the latest bundle and not the one it was created with.
        val state = rememberUpdatedState(LocalResourceBundle.current)
        val node: TreeNode? = LocalResourceBundle.current.run { currentNode() }
        // A node whose key is "a" and then one whose key is "b" get two separate
        // SessionControllers in the same store. Without a node the key is null and viewModel falls
        // back to its default key.
        val modelKey = node?.run { key() }
        val sessionController: SessionController = viewModel(
            key = modelKey,
            factory = ViewModelFactory(appContainer, state)
        )
        // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and
        // keeps the last value otherwise.
        val subscriptionsState = appContainer.run { subscriptions().state().collectAsStateWithLifecycle() }
        val coroutineScope = rememberCoroutineScope()
        val titleState = appContainer.run { preferences().title().collectAsStateWithLifecycle() }
        val readTitleValue = readTitleValue(titleState)
        // Keyed on appContainer, so a new ObserveLoopCoroutine is built only when the container
        // changes.
        val popBackState = remember(appContainer) { ObserveLoopCoroutine(appContainer) }
        // A change of title value cancels the running effect and starts popBackState again.
        LaunchedEffect(readTitleValue) {
            popBackState()
        }
        val contentType = ContentType.Task
        composeModuleTabHost(
            /* activeTab = */ contentType,
            /* enabledRoutes = */ routeSet,
            /* onActiveNavClick = */ ::selectTab,
            /* onSelectionConfirmed = */ ::confirmSelection,
            /* content = */ NavHostContent(
                sessionController,
                coroutineScope,
                appContainer,
                routeSet,
                navController,
                readingPanel,
                enabledRoutes,
                subscriptionsState,
                titleState
            )
        )

    }
    companion object {
        /**
         * Reads value, so a composable or snapshot observer that calls this is notified when the
         * bundle changes.
         */
        internal fun readSessionValue(state: State<ResourceBundle?>) =
            state.run { value }
        internal fun readSubscriptionsValue(state: State<ReadingSubscriptions>) =
            state.value
        private fun readTitleValue(state: State<String>) =
            state.value
        /**
         * Maps the tab to its route with tabRoute, then navigates with the enabled route set.
         */
        private fun onTaskAction(
            controller: NavHostController,
            set: Set<String>,
            it: ContentType
        ) = navigateWithSet(controller, set, tabRoute(it))
        private fun onDialogAction(
            controller: NavHostController,
            set: Set<String>,
            it: ReadingSelection
        ) = handleNavEvent(controller, it, set)
    }
}
