/*
 * Renders an article detail route. It takes the article id from the route arguments, and it takes
 * the reading scope and category from the entry below it on the back stack. These values build a
 * keyed ArticleDetailViewModel. When another article is opened, the current scope and category are
 * written into this entry's savedStateHandle, so the next screen picks them up through
 * previousBackStackEntry. The favorite haptic is enabled only while the event log reports neither
 * liked nor busy and the model is not leaving.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.article.ArticleDetailViewModel
import app.article.ArticleScreenBody
import app.nav.RoutePaths
import app.startup.AppServices

internal class ReadingDestination(
    private val controller: NavHostController,
    private val appServices: AppServices
) {

    @Composable
    fun composeReading(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing "id" argument becomes the empty string rather than null, so the factory and
        // view model key always get a String.
        val id = entry.arguments?.getString("id").orEmpty()
        // rememberSaveable reads the previous entry only once and keeps the value across
        // recreation, even if that entry's saved state later changes.
        val readingScope = rememberSaveable { readingScopeFrom(controller) }
        val readingCategory = rememberSaveable { readingCategoryFrom(controller) }
        val factory = ArticleViewModelFactory(
            appServices,
            id,
            readingScope,
            readingCategory
        )
        // Keying by id gives each article its own view model inside this back-stack entry; the
        // factory runs only the first time a key is seen.
        val vm: ArticleDetailViewModel = viewModel(key = id, factory = factory)
        val isLiked = appServices.eventLog.exclusiveLocked.collectAsStateWithLifecycle()
        val isBusy = appServices.eventLog.holdingLocked.collectAsStateWithLifecycle()
        val uiState = vm.uiState
        // Example: liked false, busy false and leaving false give true; any one of them being true
        // turns the haptic off.
        val canFavorite = !isLikedNow(isLiked) && !isPendingNow(isBusy) && !vm.uiState.leaving
        ArticleScreenBody(
            uiState = uiState,
            onStartNow = { startReadingFlow(vm, controller, appServices) },
            onReload = vm::load,
            onCheckAds = vm::checkReadingReward,
            detachAdHost = vm::detachAdHost,
            onToggleFavorite = vm::toggleFavorite,
            onDismissError = vm::clearError,
            onOpenArticle = { s5 ->
                openReadingById(entry, readingScope, readingCategory, controller, s5)
            },
            onPresenterPause = vm::pausePresenter,
            onAttachAdHost = vm::attachAdHost,
            onFinishAd = vm::attachHost,
            favoriteHapticEnabled = canFavorite
        )
    }

    companion object {
        private fun openReadingById(
            entry: NavBackStackEntry,
            readingScope: String,
            readingCategory: String,
            controller: NavHostController,
            id: String
        ) {
            // These values are stored on this entry because the article opened next reads them
            // back from its previous entry. Example: scope "auto" with category "" is stored here,
            // and the next screen gets "auto", then null as its category after the factory blanks
            // it.
            entry.savedStateHandle["readingScope"] = readingScope
            entry.savedStateHandle["readingCategory"] = readingCategory
            controller.navigateSafely(RoutePaths.articleRoute(id))
        }

        private fun isLikedNow(isLiked: State<Boolean>): Boolean = isLiked.value

        private fun isPendingNow(isBusy: State<Boolean>): Boolean = isBusy.value

        /**
         * Falls back to "auto" when there is no previous entry or when that entry never stored a
         * scope.
         */
        private fun readingScopeFrom(controller: NavHostController): String {
            return controller.previousBackStackEntry
                ?.savedStateHandle
                ?.get<String>("readingScope")
                ?: "auto"
        }

        /**
         * The empty fallback is the blank value that ArticleViewModelFactory turns into a null
         * category.
         */
        private fun readingCategoryFrom(controller: NavHostController): String {
            return controller.previousBackStackEntry
                ?.savedStateHandle
                ?.get<String>("readingCategory")
                ?: ""
        }

        private fun startReadingFlow(
            vm: ArticleDetailViewModel,
            controller: NavHostController,
            appServices: AppServices
        ) {
            // Navigation runs inside the closeArticle callback, so the move only happens once the
            // view model has finished closing and calls it back.
            vm.closeArticle {
                navigateToReading(controller, appServices)
            }
        }

        private fun navigateToReading(
            controller: NavHostController,
            appServices: AppServices
        ) {
            controller.navigateBack("reading", appServices.remoteConfig.style, appServices.tokenSource.featureSet)
        }
    }
}
