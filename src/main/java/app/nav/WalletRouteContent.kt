/*
 * Shows the enrollment detail route. invoke reads the "id" argument, falling back to an empty id,
 * and gets an EnrollmentViewModel from WalletViewModelFactory. It then wires that view model's
 * events, uiState and actions into enrollmentDetailContent. Navigation callbacks lead to the
 * tasks, task detail and walletTx routes, and coupon links go through openUrl to an outside
 * activity.
 */
package app.nav

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.AppMessageState
import app.ui.components.RefreshIndicator
import app.ui.task.EnrollmentViewModel
import app.ui.task.enrollmentDetailContent

/**
 * A failure to start the view intent, such as no activity handling the URL, is caught and shown
 * through appMessageState instead of propagating.
 */
private fun openUrl(appMessageState: AppMessageState, context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        appMessageState.show("打不开任务页面，请稍后重试")
    }
}

internal class WalletRouteContent(
    private val appContainer: AppContainer,
    private val navController: NavHostController,
    private val context: Context,
    private val appMessageState: AppMessageState,
    private val valueState: State<*>
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id").orEmpty()
        // The state's value triggers a reload of the current view model when it changes.
        val walletRefreshKey = valueState.value
        // Id "42" gives key "42"; a different id gets its own view model.
        val vm: EnrollmentViewModel = viewModel(
            key = id,
            factory = WalletViewModelFactory(appContainer, id),
        )
        // Remembered per view model, so the first composition records the current key without
        // reloading, and a new vm starts from the key seen at that moment.
        val seenRefreshKey = remember(vm) { mutableStateOf(walletRefreshKey) }
        LaunchedEffect(vm, walletRefreshKey) {
            // The effect's first launch finds equal keys and does nothing. If the key goes from 1
            // to 2, observeAccount runs once and 2 is stored.
            if (seenRefreshKey.value != walletRefreshKey) {
                seenRefreshKey.value = walletRefreshKey
                vm.observeAccount()
            }
        }
        // Pull refresh reloads the current view model; a change in valueState also reloads it.
        RefreshIndicator(onRefresh = vm::observeAccount)
        enrollmentDetailContent(
            taskClient = appContainer.taskClient,
            callbacks = vm.events,
            state = vm.uiState,
            onLoad = vm::observeAccount,
            onCancel = vm::joinEnrollment,
            onOpenAccount = { navController.navigateSafely("tasks") },
            onOpenDetail = {
                navController.navigateSafely(RoutePaths.taskRoute(it))
            },
            onAddCoupon = { taskUrl -> openUrl(appMessageState, context, taskUrl) },
            onOpenCategory = { navController.navigate("walletTx") },
        )
    }
}
