/*
 * Renders the shop order detail screen from an OrderDetailUiState and reports user choices only
 * through callbacks, plus helpers for status colors, splitting product detail text into text and
 * image parts, and choosing a gallery aspect ratio from config. Cancel and confirm-receipt buttons
 * only record a pending action in local state. The confirmation dialog then calls onCancel or
 * onComplete, so no order change is triggered without a second tap.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import components.AppBlockButton
import components.AppCardContent
import app.ui.components.AppColorRole
import app.ui.components.ButtonStyle
import components.ConfirmDialog
import app.ui.components.EmptyState
import components.ErrorState
import app.ui.components.IconSet
import components.LocalAppMessage
import components.NoticeBar
import components.ScreenHeader
import components.ScrollColumn

import config.LocalAppConfig

import currency.CurrencyUnit

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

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
    ScreenHeader(title = "订单详情", onBack = onBack, testTag = "shop-screens.shop-order-detail-screen.header")
    val order = state.order
    // The loading placeholder appears only while no order is known yet. A reload with an order
    // already present keeps showing that order.
    if (state.isLoading && order == null) {
      EmptyState(IconSet.Detail, Modifier.padding(top = AppTheme.dimens.button_height))
    } else if (order == null) {
      // A missing order with no load in progress counts as a failed load. Generic text is used
      // when errorMessage is null.
      ErrorState((state.errorMessage ?: "订单加载失败"), onRetry)
    } else {
      ScrollColumn(Modifier.padding(start = AppTheme.dimens.space_L, end = AppTheme.dimens.space_S)) {
        AppCardContent(testTag = "shop-screens.shop-order-detail-screen.card") {
          OrderDetailContent(order)
        }
        Spacer(Modifier.height(SizeTokens.sectionGap))
        if (order.hasLogistics) {
          AppCardContent(testTag = "shop-screens.shop-order-detail-screen.card-2") {
            OrderLogisticsRenderer(order, context, notify)
          }
          Spacer(Modifier.height(SizeTokens.sectionGap))
        }
        AppCardContent(testTag = "shop-screens.shop-order-detail-screen.card-2") {
          OrderPaymentContent(order)
        }
        Spacer(Modifier.height(12.dp))
        NoticeBar("履约状态由运营更新，请在这里查看进度。")
        Spacer(Modifier.height(12.dp))
        if (order.canCancel) {
          // Orders paid with a voucher promise to return that voucher. Others promise a currency
          // refund, with the unit label appended only in that branch.
          val cancel_label = if (order.refundVoucherId != null) "取消兑换并归还原券" else "取消兑换并退回" + CurrencyUnit.label
          // Both action buttons are disabled while state.isBusy, so a request in flight cannot be
          // started again.
          AppBlockButton(cancel_label, onClick = { pendingAction = "cancel" }, style = ButtonStyle.Ghost, enabled = !state.isBusy)
        }
        if (order.canComplete) {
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
      val voucher_id = state.order?.refundVoucherId
      val currency_unit = CurrencyUnit.label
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

/**
 * Matching is exact and case-sensitive. Any other status, such as "pending", falls back to Brand.
 */
fun String.statusTone() = when(this) {
  "PENDING" -> AppColorRole.Warn
  "DONE" -> AppColorRole.Success
  "CANCELED" -> AppColorRole.Muted
  "REFUNDED" -> AppColorRole.Muted
  else -> AppColorRole.Brand
}

// Splits a product detail text into plain parts and the images matched by detailImageRegex
fun parseDetailParts(detail: String): List<DetailPart> {
  // Blank input yields no parts at all, not even a whitespace text part.
  if (detail.isBlank()) {
    return emptyList()
  }
  val parts = ArrayList<DetailPart>()
  var start = 0
  for (match in detailImageRegex.findAll(detail)) {
    // The text between the previous match's end and this match's start goes to addDetailPart.
    addDetailPart(parts, detail.substring(start, match.range.first))
    // A blank image reference adds no image, but its markup is still consumed.
    val image_ref = match.groupValues[1].trim()
    if (image_ref.isNotEmpty()) {
      parts.add(DetailPart.Image(image_ref))
    }
    // For example, a match spanning indices 5..12 moves start to 13.
    start = match.range.last + 1
  }
  // This is the text after the last match, or the whole string when nothing matched.
  addDetailPart(parts, detail.substring(start))
  return parts
}

@Composable fun shopGalleryRatio(): Float {
  val ratio = LocalAppConfig.current.section("shop_product").string("gallery_ratio")
  // Any unset or unrecognized value gives 1.0.
  return if (ratio == "landscape") 1.3333334f else if (ratio == "wide") 1.5f else 1.0f
}
