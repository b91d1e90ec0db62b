/*
 * Shows the detail view for one order by building a per-order view model from the app services and
 * handing its state and actions to the shared order detail screen.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.startup.AppServices
import u0.LocalAppTheme
import app.ui.components.ActionButton

// 商家订单详情（按单个订单）
@Composable
fun ShopOrderDetailScreen(orderNo: String, onBack: () -> Unit) {
    // The cast throws ClassCastException if the provided value is not an AppServices.
    val services = LocalAppTheme.localAppServices().current as AppServices
    // Keying by orderNo gives each order number its own view model, so opening another order never
    // reuses the previous order's state.
    val vm: ShopOrderDetailViewModel = viewModel(
        key = orderNo,
        factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                @Suppress("UNCHECKED_CAST") return ShopOrderDetailViewModel(services, orderNo) as T
            }
        },
    )
    ActionButton { vm.load() }
    val state = vm.state

    OrderDetailScreen(
        state = state,
        onBack = onBack,
        onRetry = vm::load,
        onCancelOrder = vm::cancel,
        onCompleteDelivery = vm::complete,
        onMessageConsumed = vm::consumeMessage,
    )
}
