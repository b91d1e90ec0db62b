/*
 * Renders an order's shipping details and lets the user copy the tracking number. The Context is
 * kept to reach the clipboard service, and the NotifyState shows a confirmation after copying.
 */
package app.ui.shop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ShopOrder
import app.util.DateFormatter
import app.ui.theme.AppTheme
import app.ui.components.AppButton
import app.ui.components.NotifyState
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.InfoRow

class OrderLogisticsContent(private val order: ShopOrder, private val context: Context, private val messageState: NotifyState) {
    private fun copyTrackingNumber(context: Context, order: ShopOrder, messageState: NotifyState) {
        // The tracking number is put on the clipboard as a labelled plain-text clip, and then the
        // notice is shown.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager; clipboard.setPrimaryClip(ClipData.newPlainText("快递单号", order.logisticsNo)); messageState.show("快递单号已复制")
    }
    
    @Composable
    fun ColumnScope.renderContent() {
        AppText("物流信息", color = AppTheme.colors.textMuted, style = AppTheme.typography.sectionTitle)
        // A blank company or tracking number shows a placeholder string instead of an empty value.
        InfoRow("快递公司", order.logisticsCompany.ifBlank { "未录入" })
        InfoRow("快递单号", order.logisticsNo.ifBlank { "未录入" })
        // The ship-time row is shown only after shippedAt is set.
        if (order.shippedAt != null) InfoRow("发货时间", DateFormatter.format(order.shippedAt))
        // The copy button appears only for a non-blank tracking number, so an empty clip is never
        // copied.
        if (order.logisticsNo.isNotBlank()) AppButton(text = "复制快递单号", onClick = { copyTrackingNumber(context, order, messageState) }, variant = ButtonVariant.Ghost)
    }
}
