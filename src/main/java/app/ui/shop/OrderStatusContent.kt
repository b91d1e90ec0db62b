/*
 * Renders an order's status header: an icon, a tag with the order's status label, a headline
 * chosen from the status code, and the status description.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.config.CurrencyUnit
import app.model.ShopOrder
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.components.AppIcons
import app.ui.components.AppTag
import app.ui.components.AppText
import app.ui.components.IconTile

class OrderStatusContent(private val order: ShopOrder) {
    @Composable
    fun ColumnScope.renderContent() {
        IconTile(AppIcons.orderStatus())
        Spacer(Modifier.height(SizeTokens.sectionGap))
        AppTag(order.statusLabel, testTag = "shop-screens.shop-order-detail-screen.tag")
        Spacer(Modifier.height(SizeTokens.sectionGap))
        // Status codes are matched exactly and case-sensitively. CONFIRMED and DONE change with
        // isVirtual, and REFUNDED says whether a voucher or currency was returned, for example
        // voucherId null gives the symbol plus "returned". Any unlisted code falls back to
        // statusLabel.
        val statusText = when (order.status) {
        "PENDING" -> "好物正在准备中"
        "CONFIRMED" -> if (order.product.isVirtual) "等待商家交付" else "等待商家发货"
        "SHIPPED" -> "商品已发货"
        "DONE" -> if (order.product.isVirtual) "虚拟商品已交付" else "已确认收货"
        "CANCELED" -> "兑换已取消"
        "REFUNDED" -> if (order.voucherId != null) "原兑换券已归还" else CurrencyUnit.symbol() + "已退回"
        else -> order.statusLabel
        }; AppText(statusText, color = AppTheme.colors.textMuted, style = AppTheme.typography.headline)
        
// The description is shown as given, beneath the headline.
AppText(order.statusDescription, color = AppTheme.colors.textSecondary, style = AppTheme.typography.body)
        Spacer(Modifier.height(SizeTokens.sectionGap))
    }
}
