/*
 * Connects the reading list screen to its view model and to navigation. render hands vm.uiState to
 * ReadingScreenContent and sends each screen callback either straight to a view model method or to
 * a private helper that drives the NavHostController. The helpers receive navController, container
 * and selection as arguments. Opening an article first records the list's scope and category on
 * the current back stack entry.
 */
package app.nav

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import app.di.AppContainer
import app.reader.ReadingListViewModel
import app.reader.ReadingScreenContent
import app.ui.components.ContentType
import app.ui.components.ReadingSelection
import app.util.PathEncoder

class ReadingListRoute(
  private val vm: ReadingListViewModel,
  private val readingTypes: Set<ContentType>,
  private val navController: NavHostController,
  private val container: AppContainer,
  private val selection: Set<ContentType>,
) {
  @Composable
  fun render() {
    // Callbacks are bound by reference, so onSelectLanguage calls refresh, onSync calls loadMore
    // and refreshToken calls consumeMessage on the view model.
    ReadingScreenContent(
      state = vm.uiState,
      onSelectLanguage = vm::refresh,
      onSync = vm::loadMore,
      onSelectFilter = vm::selectCategory,
      onOpenArticle = { id -> openArticle(navController, id) },
      onMine = { navigateToMine(navController, selection) },
      onSearch = { navigateToSearch(navController) },
      navigateTo = { selectedContent ->
        openFromSelection(navController, selection, selectedContent)
      },
      onProfileClick = if (ContentType.Reading in readingTypes) {
        null
      } else {
        { navigateToSettings(navController, container) }
      },
      refreshToken = vm::consumeMessage,
      onRefresh = vm::retryList,
      onSubscriptions = { navigateToSubscriptions(navController) },
      onScopeSelected = vm::selectScope,
    )
  }

  // Stores the current scope and category on the current entry before opening the article.
  private fun openArticle(navController: NavHostController, articleId: String) {
    // Both safe calls skip the writes when there is no current entry, but the navigation below
    // still happens.
    navController.currentBackStackEntry?.savedStateHandle?.set("readingScope", vm.uiState.scope)
    navController.currentBackStackEntry?.savedStateHandle?.set("readingCategory", vm.uiState.selectedCategoryId)
    // The article id goes through PathEncoder.encode before it becomes part of the route.
    navController.navigateToArticle(PathEncoder.encode(articleId))
  }

  private fun navigateToMine(navController: NavHostController, selection: Set<ContentType>) {
    navigateToTopLevel(navController, selection, "mine")
  }

  private fun navigateToSearch(navController: NavHostController) {
    navController.navigate("search")
  }

  private fun openFromSelection(
    navController: NavHostController,
    readingTypes: Set<ContentType>,
    selection: ReadingSelection,
  ) {
    // The selection field arrives here as readingTypes, and the ReadingSelection chosen on screen
    // is what is forwarded as selection.
    appearance(
      navController = navController,
      selection = selection,
      readingTypes = readingTypes,
    )
  }

  private fun navigateToSubscriptions(navController: NavHostController) {
    navController.navigate("readingSubscriptions")
  }

  private fun navigateToSettings(navController: NavHostController, container: AppContainer) {
    val profile = container.profileRepository
    val currentProfile = profile.currentLanguage
    val isDark = container.themeRepository.isDarkMode
    navController.Appearances(
      languageCode = currentProfile,
      darkMode = isDark,
    )
  }
}
