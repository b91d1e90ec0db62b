/*
 * Routes of the feedback area that the graph opens: my tickets (FeedbackRoute), a new ticket
 * (ComposerViewModel with its form; once sent, its conversation replaces the form) and one ticket's
 * conversation (ChatViewModel with the detail screen), each on the route's own entry; and the
 * route helper FeedbackRoute names.
 */
package app.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.composer.ComposerScreen
import app.composer.ComposerViewModel
import app.startup.AppContainer
import app.ui.chat.ChatViewModel

@Composable
internal fun AnimatedContentScope.FeedbackScreen(navController: NavHostController, container: AppContainer) {
    val entry = remember(navController) { navController.getBackStackEntry("feedback") }
    remember(navController, container) { FeedbackRoute(navController, container) }.Content(this, entry)
}

@Composable
internal fun FeedbackNewScreen(context: Context, navController: NavHostController, container: AppContainer) {
    val vm: ComposerViewModel = viewModel { ComposerViewModel(container) }
    val state = vm.getState()
    LaunchedEffect(state.ticket) {
        state.ticket?.let { ticket ->
            navController.navigate(RoutePaths.feedbackRoute(ticket.id)) { popUpTo("feedbackNew") { inclusive = true } }
        }
    }
    ComposerScreen(
        state = state,
        onBack = { navController.popBackStack() },
        onRetry = vm::loadInitialData,
        onCategory = vm::setCategoryCode,
        onCaption = vm::setCaption,
        onPicked = { uri -> vm.addAttachment(context, uri) },
        onRetryAttachment = { id -> vm.shareAttachment(context, id) },
        onRemoveAttachment = vm::removeAttachment,
        onSend = vm::sendPost,
        onConsumeError = vm::clearError,
    )
}

@Composable
internal fun FeedbackDetailScreen(context: Context, navController: NavHostController, container: AppContainer, backStackEntry: NavBackStackEntry) {
    val id = backStackEntry.arguments?.getString("id").orEmpty()
    val vm: ChatViewModel = viewModel(factory = ChatViewModelFactory(container, id))
    val send = remember(vm) { SendMessageRef(vm) }
    val upload = remember(vm, context) { SendUriHandler(vm, context) }
    app.composer.FeedbackDetailScreen(
        state = vm.state,
        onSend = send,
        onUploadShot = upload::handleUri,
        onConsumeSendError = remember(vm) { ConsumeSendErrorRef(vm) },
        onRetry = remember(vm) { RefreshRef(vm) },
        onBack = { navController.popBackStack() },
    )
}

/** Opens [route] through the graph's safe navigation. */
fun navigateTo(controller: NavHostController, route: String) = controller.navigateSafely(route)
