/*
 * Draws a gift voucher as stacked text rows and one exchange button in the caller's column. The
 * class keeps the voucher, the colors and an exchange callback. renderCard extends ColumnScope, so
 * it must be called from a Column's composable content.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ProductVoucher
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.util.DateFormatter

// 礼品券内容：商品、时间窗、编号、来源、及「立即兑换」。
internal class GiftCardContent(
    private val voucher: ProductVoucher,
    private val colors: AppColors,
    private val onExchange: (String, String) -> Unit,
) {
    @Composable
    fun ColumnScope.renderCard() {
        // Shows a fixed fallback label when the voucher has no product.
        AppText(
            text = voucher.product?.name ?: "指定商品",
            color = colors.textPrimary,
            style = AppTheme.typography.titleMedium,
        )
        AppText(
            text = "${DateFormatter.format(voucher.startsAt)} 至 ${DateFormatter.format(voucher.expiresAt)}",
            color = colors.textSecondary,
            style = AppTheme.typography.bodyMedium,
        )
        AppText(
            text = "${voucher.statusLabel} · 券编号 ${voucher.id}",
            color = colors.textSecondary,
            style = AppTheme.typography.bodySmall,
        )
        // Only a source exactly equal to "ACTIVITY" gets the check-in label. The activity suffix
        // is added only when activityId is non-null, so an id of 12 appends " · 活动 #12".
        AppText(
            text = if (voucher.source == "ACTIVITY") {
                "来源：每日打卡 · 白拿好物" + (voucher.activityId?.let { " · 活动 #$it" } ?: "")
            } else {
                "来源：平台发放"
            },
            color = colors.textSecondary,
            style = AppTheme.typography.bodySmall,
        )
        AppText(
            text = "一券兑换一件指定商品，无需补金豆。实物需选择收货地址，仍需校验库存与配送地区。",
            color = colors.textSecondary,
            style = AppTheme.typography.bodyMedium,
        )
        // The button is disabled unless isAvailable is true. When pressed, it passes productId
        // first and the voucher id second.
        ActionButton(
            text = "立即兑换礼品",
            onClick = { onExchange(voucher.productId, voucher.id) },
            enabled = voucher.isAvailable,
        )
        // The order line is shown only when usedOrderNo is non-null.
        voucher.usedOrderNo?.let { orderNo ->
            AppText(
                text = "已用于订单 $orderNo",
                color = colors.textSecondary,
                style = AppTheme.typography.bodySmall,
            )
        }
    }
}
