/*
 * Builds a per-order detail view model from the app container, links a refresh indicator to it,
 * then hands its state and action callbacks to the state-taking overload of this screen.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.components.RefreshIndicator
import locals.localAppContainer

@Composable
fun ShopOrderDetailScreen(orderNo: String, onBack: () -> Unit) {
    val container = localAppContainer().current
    // The view model is keyed by order number so each order gets its own instance.
    val viewModel: OrderDetailViewModel = viewModel(
        key = orderNo,
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always returns OrderDetailViewModel, so the cast
            // holds only because the declared type asks for that class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
                OrderDetailViewModel(container, orderNo) as T
        }
    )
    RefreshIndicator { viewModel.refresh() }
    val state = viewModel.state()
    // Retry is wired to load while the indicator uses refresh.
    ShopOrderDetailScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::load,
        onCancel = viewModel::cancel,
        onComplete = viewModel::complete,
        onMessageConsumed = viewModel::consumeMessage
    )
}
