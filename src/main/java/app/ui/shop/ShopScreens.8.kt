/*
 * Shows the detail view for one order by building a per-order view model from the app services and
 * handing its state and actions to the order detail screen below, which renders from an
 * OrderDetailUiState and reports user choices only through callbacks. Cancel and confirm-receipt
 * buttons only record a pending action in local state. The confirmation dialog then calls onCancel
 * or onComplete, so no order change is triggered without a second tap.
 */
package app.ui.shop

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppViewHeader
import app.ui.components.ButtonStyle
import app.ui.components.ConfirmDialog
import app.ui.components.ErrorState
import app.ui.components.IconSet
import app.ui.components.LoadingPlaceholder
import app.ui.components.LocalAppMessage
import app.ui.components.NoticeBar
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.startup.AppServices
import app.ui.LocalAppTheme
import app.ui.components.OnScreenVisible

// 商家订单详情（按单个订单）
@Composable
fun ShopOrderDetailScreen(orderNo: String, onBack: () -> Unit) {
    val services: AppServices = LocalAppTheme.current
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
    OnScreenVisible { vm.load() }
    val state = vm.state

    ShopOrderDetailScreen(
        state = state,
        onBack = onBack,
        onRetry = vm::load,
        onCancel = vm::cancel,
        onComplete = vm::complete,
        onConsumeMessage = vm::consumeMessage,
    )
}

@Composable fun ShopOrderDetailScreen(state: OrderDetailUiState, onBack: () -> Unit, onRetry: () -> Unit, onCancel: () -> Unit, onComplete: () -> Unit, onConsumeMessage: () -> Unit) {
  val notify = LocalAppMessage.current
  val context = LocalContext.current
  // Holds "cancel" or "complete" while the confirmation dialog is open
  var pendingAction by remember { mutableStateOf<String?>(null) }
  // Keyed on state.message, so each new message is shown once. Calling onConsumeMessage afterwards
  // lets the state holder clear it.
  LaunchedEffect(state.message) {
    val message = state.message
    if (message != null) {
      notify.show(message)
      onConsumeMessage()
    }
  }
  Column(Modifier.fillMaxSize().background(Color.Transparent)) {
    AppViewHeader(title = "订单详情", onBack = onBack, testTag = "shop-screens.shop-order-detail-screen.header")
    val order = state.order
    // The loading placeholder appears only while no order is known yet. A reload with an order
    // already present keeps showing that order.
    if (state.isLoading && order == null) {
      LoadingPlaceholder(IconSet.Detail, Modifier.padding(top = AppTheme.dimens.button_height))
    } else if (order == null) {
      // A missing order with no load in progress counts as a failed load. Generic text is used
      // when errorMessage is null.
      ErrorState((state.errorMessage ?: "订单加载失败"), onRetry)
    } else {
      ScrollColumn(Modifier.padding(start = AppTheme.dimens.space_L, end = AppTheme.dimens.space_S)) {
        AppCard(testTag = "shop-screens.shop-order-detail-screen.card") {
          with(OrderDetailsContent(order)) { renderContent() }
        }
        Spacer(Modifier.height(SizeTokens.sectionGap))
        if (order.hasShipmentInfo) {
          AppCard(testTag = "shop-screens.shop-order-detail-screen.card-2") {
            with(OrderLogisticsContent(order, context, notify)) { renderContent() }
          }
          Spacer(Modifier.height(SizeTokens.sectionGap))
        }
        AppCard(testTag = "shop-screens.shop-order-detail-screen.card-3") {
          with(OrderStatusContent(order)) { renderContent() }
        }
        Spacer(Modifier.height(12.dp))
        NoticeBar("履约状态由运营更新，请在这里查看进度。")
        Spacer(Modifier.height(12.dp))
        if (order.isPending) {
          // Orders paid with a voucher promise to return that voucher. Others promise a currency
          // refund, with the unit label appended only in that branch.
          val cancel_label = if (order.voucherId != null) "取消兑换并归还原券" else "取消兑换并退回" + CurrencyUnit.coinUnit
          // Both action buttons are disabled while state.isBusy, so a request in flight cannot be
          // started again.
          AppBlockButton(cancel_label, onClick = { pendingAction = "cancel" }, style = ButtonStyle.Ghost, enabled = !state.isBusy)
        }
        if (order.isAwaitingReceipt) {
          AppBlockButton("确认收货", onClick = { pendingAction = "complete" }, enabled = !state.isBusy)
        }
      }
    }
  }
  // Copying the delegated state into a local val allows the null check to smart-cast it for the
  // dialog below.
  val action = pendingAction
  if (action != null) {
    val cancel = action == "cancel"
    val confirm_copy = if (cancel) "取消兑换？" else "确认收货？"
    val body_copy = if (cancel) {
      // The voucher is read again from the current state. If the order is null here, the currency
      // refund text is shown.
      val voucher_id = state.order?.voucherId
      val currency_unit = CurrencyUnit.coinUnit
      if (voucher_id != null) "取消后归还原兑换券，有效期不变；不退现金或${currency_unit}。" else "取消后已扣除${currency_unit}将退回余额。"
    } else {
      "确认已收到商品后，订单将完成。"
    }
    ConfirmDialog(
      title = confirm_copy,
      message = body_copy,
      onConfirm = {
        pendingAction = null
        if (action == "cancel") onCancel() else onComplete()
      },
      onDismiss = { pendingAction = null },
      confirmText = "确认",
      loading = state.isBusy
    )
  }
}
