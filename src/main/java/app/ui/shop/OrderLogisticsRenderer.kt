/*
 * Renders an order's shipping details and lets the user copy the tracking number. A blank company
 * or tracking value shows a not-entered placeholder, and the shipped-time row appears only when
 * shippedAt is non-null. The copy button appears only for a non-blank tracking number, so
 * copyTrackingNumber is never reached from here with a blank one.
 */
package app.ui.shop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ExchangeOrder
import app.time.DateFormatter
import app.ui.components.AppBlockButton
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.InfoRow
import app.ui.components.NotifyState
import app.ui.theme.AppTheme

class OrderLogisticsRenderer(
    private val order: ExchangeOrder,
    private val context: Context,
    private val notify: NotifyState
) {
    @Composable
    fun ColumnScope.renderLogistics() {
        AppText("物流信息", style = AppTheme.type.titleSmall, color = AppTheme.colors.textPrimary)
        InfoRow("快递公司", if (order.logisticsCompany.isBlank()) "未录入" else order.logisticsCompany, maxLines = Int.MAX_VALUE)
        InfoRow("快递单号", if (order.trackingNumber.isBlank()) "未录入" else order.trackingNumber, maxLines = Int.MAX_VALUE)
        order.shippedAt?.let { InfoRow("发货时间", DateFormatter.format(it)) }
        if (order.trackingNumber.isNotBlank()) {
            AppBlockButton(
                "复制快递单号",
                onClick = { copyTrackingNumber(context, order, notify) },
                style = ButtonStyle.Ghost
            )
        }
    }

    /**
     * Puts the tracking number on the system clipboard as labelled plain text, then shows a
     * confirmation through notify. The cast expects CLIPBOARD_SERVICE to return a
     * ClipboardManager.
     */
    private fun copyTrackingNumber(context: Context, order: ExchangeOrder, notify: NotifyState) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("快递单号", order.trackingNumber))
        notify.show("快递单号已复制")
    }
}
