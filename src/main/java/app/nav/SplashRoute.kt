/*
 * Shows the splash screen backed by a ShopRepository view model and handles leaving it. Render
 * resolves the ViewModelStoreOwner and its creation extras, gets the view model through a factory
 * built from the container, and wires its state and actions into SplashScreen. Proceeding
 * navigates to home while removing splash from the back stack. Exiting finishes the hosting
 * Activity when the context is one.
 */
package app.nav

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder
import app.di.AppContainer
import app.splash.ShopRepository
import app.splash.SplashScreen

class SplashRoute(
  private val navController: NavHostController,
  private val context: Context,
  private val container: AppContainer,
) {
  @Composable
  fun Render(
    @Suppress("UNUSED_PARAMETER") animatedScope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
  ) {
    val owner = LocalViewModelStoreOwner.current
    // Throws IllegalStateException when no owner is in composition, because viewModel needs a
    // store to scope the instance to.
    checkNotNull(owner) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
    val extras = if (owner is HasDefaultViewModelProviderFactory) {
      owner.defaultViewModelCreationExtras
    } else {
      CreationExtras.Empty
    }
    val factory = ShopRepositoryFactory(container)
    // viewModel returns the instance already stored in owner when one exists, so the factory built
    // above is only used on first creation.
    val viewModel: ShopRepository = viewModel(owner, extras = extras, factory = factory)
    val uiState = viewModel.state
    SplashScreen(
      uiState = uiState,
      onRefresh = viewModel::refresh,
      onToggleTheme = viewModel::toggleTheme,
      onToggleCart = viewModel::toggleCart,
      onProceedToApp = { navigateToHome(navController) },
      onToggleWishlist = viewModel::toggleWishlist,
      onAddToCart = viewModel::addToCart,
      onExit = { finishActivity(context) },
      onSortChange = viewModel::sortCatalog,
    )
  }

  private fun navigateToHome(navController: NavHostController) {
    // Popping splash inclusively means pressing back from home does not return to the splash
    // screen.
    navController.navigate(route = "home") { configureSplashPopUp() }
  }

  // Removes the splash destination itself from the back stack.
  private fun NavOptionsBuilder.configureSplashPopUp() {
    popUpTo("splash") {
      setPopUpInclusive()
    }
  }

  private fun PopUpToBuilder.setPopUpInclusive() {
    inclusive = true
  }

  private fun finishActivity(context: Context) {
    // For any other Context, onExit does nothing.
    if (context is Activity) {
      context.finish()
    }
  }
}
