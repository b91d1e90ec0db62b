/*
 * Builds the peek destination by getting a CameraPermissionViewModel, reading its state, and
 * passing PeekScreen callbacks that call either the model or the navigation controller. Each
 * callback is wrapped in remember and keyed on the object it calls. Recomposition therefore passes
 * the same lambda instances until the model or the controller changes.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppServices
import app.ui.scan.CameraPermissionViewModel
import app.ui.scan.PeekScreen

internal class PeekRouteContent(
    private val controller: NavHostController,
    private val services: AppServices,
) {

    @Composable
    fun AnimatedContentScope.composePeekScreen(
        entry: NavBackStackEntry,
    ) {
        // viewModel returns the instance already stored for the current owner, so the factory runs
        // only on the first request and the model survives recomposition.
        val model: CameraPermissionViewModel = viewModel(
            factory = object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(
                    modelClass: Class<T>,
                    extras: CreationExtras,
                ): T {
                    // modelClass is not checked; the cast holds only because this factory serves
                    // this one request.
                    return CameraPermissionViewModel(services) as T
                }
            }
        )
        val state = model.state
        // onCode and onPeek both call model.onCode, so the two paths are handled the same way.
        PeekScreen(
            state = state,
            action = remember(model) { CameraPermissionAction(model) },
            onCode = remember(model) {
                { code: String -> model.onCode(code) }
            },
            onPeek = remember(model) {
                { code: String -> model.onCode(code) }
            },
            onRetry = remember(model) {
                { model.retryPeek() }
            },
            onDismiss = remember(model) {
                { model.dismissPeek() }
            },
            onJoin = remember(model) {
                { model.confirmJoin() }
            },
            onGoToFamily = remember(controller) {
                {
                    controller.navigate("family") {
                        // Removing "scan" inclusively means Back from family does not return to
                        // the scanner.
                        popUpTo("scan") { inclusive = true }
                    }
                }
            },
            onMessageShown = remember(model) {
                { model.consumeMessage() }
            },
            onBack = remember(controller, services) {
                {
                    // The brand style and features are read each time Back is pressed, not when the
                    // lambda is remembered.
                    controller.navigateBack(modules = services.remoteConfig.style, gate = services.tokenSource.featureSet)
                }
            },
        )
    }
}
