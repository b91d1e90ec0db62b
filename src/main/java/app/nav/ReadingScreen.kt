package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.ui.article.ArticleScreen
import app.ui.article.ReadingViewModel
import app.ui.components.TopicSelection
import app.util.PathEncoder

/**
 * Reading destination. Owns a [ReadingViewModel] keyed to the reading id and reads the
 * reading scope and category saved on the previous back-stack entry, then renders
 * [ArticleScreen].
 */
class ReadingScreen(
    private val controller: NavHostController,
    private val routes: Set<String>,
) {
    @Composable
    internal fun composeScreen(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        appContainer: AppContainer,
    ) {
        // A missing id argument becomes an empty string, which is still used as the view-model key
        // below.
        val id = entry.arguments?.getString("id").orEmpty()
        // Read from the previous entry only on first composition, then restored from saved state.
        // Later changes on that entry don't reach this screen.
        val scopeId = rememberSaveable { readingScopeOf(controller) }
        // Empty when nothing was saved. The factory turns it into null.
        val categoryId = rememberSaveable { readingCategoryOf(controller) }
        val factory = ReadingViewModelFactory(appContainer, id, scopeId, categoryId)
        // Keyed by id, so each id gets its own view-model. The factory is built on every
        // composition but is used only when no view-model exists for that key.
        val readingViewModel: ReadingViewModel = viewModel(key = id, factory = factory)
        val uiState = readingViewModel.uiState
        // Bound references remembered per view-model so ArticleScreen can skip recomposition.
        val model = readingViewModel
        // New references are made only when the view-model instance changes.
        val similarTap = remember(model) { SimilarTapRef(model) }
        val articleTap = remember(model) { ArticleTapRef(model) }
        val captionBuilder = remember(model) { CaptionBuilderRef(model) }
        val messageTap = remember(model) { MessageTapRef(model) }
        val prefetchTap = remember(model) { PrefetchRef(model) }
        val toggleLike = remember(model) { ToggleLikeRef(model) }
        val consumeMessage = remember(model) { ConsumeMessageRef(model) }
        // Refetches the reading, then records it.
        val retry = { refreshOnTap(readingViewModel, controller, appContainer) }
        // A topic picked in the reading goes through the shared navigation handler.
        val openTopicFromChip = { selection: TopicSelection -> onTopicPicked(controller, routes, selection) }
        // Opening another reading from within this one.
        val readArticleFromMessage = { nextId: String -> onReadingSelected(entry, scopeId, categoryId, controller, nextId) }
        // retry, openTopicFromChip and readArticleFromMessage are plain lambdas, not remembered
        // like the references above.
        ArticleScreen(
            state = uiState,
            onRetry = retry,
            onSimilarTap = similarTap,
            onArticleTap = articleTap,
            onBuildCaption = captionBuilder,
            onMessageTap = messageTap,
            onReadArticleFromMessage = readArticleFromMessage,
            onPrefetch = prefetchTap,
            onOpenTopic = openTopicFromChip,
            onHeartClick = toggleLike,
            onConsumeMessage = consumeMessage,
        )
    }

    /**
     * These take everything as parameters instead of capturing composition state.
     */
    companion object {
        /** Reading scope saved on the previous back-stack entry, or "auto" when there is none. */
        private fun readingScopeOf(controller: NavHostController): String =
            controller.previousBackStackEntry?.savedStateHandle
                ?.get<String>("readingScope") ?: "auto"

        /** Reading category saved on the previous back-stack entry, or empty when there is none. */
        private fun readingCategoryOf(controller: NavHostController): String =
            controller.previousBackStackEntry?.savedStateHandle
                ?.get<String>("readingCategory").orEmpty()

        /** Refreshes the reading and runs [recordReading] once the refresh is done. */
        fun refreshOnTap(readingViewModel: ReadingViewModel, controller: NavHostController, appContainer: AppContainer) {
            // recordReading runs as the completion callback, so it never runs before the refresh
            // ends.
            readingViewModel.refreshThen { recordReading(controller, appContainer) }
        }

        /** Passes the reading to [handleBackTarget] with the current locale and device id. */
        fun recordReading(controller: NavHostController, appContainer: AppContainer) {
            handleBackTarget(
                controller, "reading", appContainer.prefs().locale(), appContainer.session().deviceId(),
            )
        }

        /** Forwards a topic picked in the reading to [handleNavEvent]. */
        fun onTopicPicked(controller: NavHostController, routes: Set<String>, selection: TopicSelection) {
            handleNavEvent(controller, selection, routes)
        }

        /**
         * Saves the current scope and category on [entry], then navigates to the
         * reading with [nextId].
         */
        fun onReadingSelected(
            entry: NavBackStackEntry,
            scopeId: String,
            categoryId: String,
            controller: NavHostController,
            nextId: String,
        ) {
            // Written before navigating so the next reading screen, whose previous entry is this
            // one, keeps the same scope and category.
            entry.savedStateHandle["readingScope"] = scopeId
            entry.savedStateHandle["readingCategory"] = categoryId
            navigateToReading(controller, PathEncoder.encode(nextId))
        }
    }
}
