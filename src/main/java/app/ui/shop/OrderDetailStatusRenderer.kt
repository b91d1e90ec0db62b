/*
 * Renders the status header of an exchange order: an icon, a chip built from the status, a
 * headline chosen from the status string and the order description.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.company.CurrencyUnit
import app.model.ExchangeOrder
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.StateChip
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class OrderDetailStatusRenderer(private val order: ExchangeOrder) {
    @Composable
    fun ColumnScope.renderOrderStatus() {
        AppIcon(AppIcons.shipping)
        Spacer(Modifier.height(SizeTokens.spaceS))
        StateChip(
            order.name,
            order.status.toShopProduct(),
            testTag = "shop-screens.shop-order-detail-screen.tag"
        )
        Spacer(Modifier.height(SizeTokens.spaceS))
        // The status is matched as a raw string. Virtual products change the CONFIRMED and DONE
        // wording, and a REFUNDED order with an originalVoucherId reports the voucher as returned
        // instead of currency. Any other status falls back to the order name, so status "LOST"
        // shows order.name.
        val statusText = when (order.status) {
            "PENDING" -> "好物正在准备中"
            "CONFIRMED" -> {
                if (order.product.isVirtual) "等待商家交付"
                else "等待商家发货"
            }

            "SHIPPED" -> "商品已发货"
            "DONE" -> if (order.product.isVirtual) "虚拟商品已交付" else "已确认收货"
            "REFUNDED" -> if (order.originalVoucherId != null) "原兑换券已归还" else "${CurrencyUnit.symbol}已退回"
            "CANCELED" -> "兑换已取消"
            else -> order.name
        }
        AppText(statusText, style = AppTheme.type.titleMedium, color = AppTheme.colors.textPrimary)
        AppText(order.description, style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
        Spacer(Modifier.height(SizeTokens.spaceS))
    }
}
