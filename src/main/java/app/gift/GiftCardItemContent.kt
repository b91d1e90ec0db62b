/*
 * Renders one product voucher as a column of texts and one button, drawn as a ColumnScope
 * extension so the caller owns the enclosing Column. The button passes the voucher id back through
 * onClick, leaving navigation to the caller.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ProductVoucher
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.util.DateFormatter

private class GiftCardItemContent(
    private val voucher: ProductVoucher,
    private val colors: AppColors,
    private val onClick: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        AppText(
            text = voucher.name,
            color = colors.textPrimary,
            style = AppTheme.typography.titleStyle,
        )
        AppText(
            text = "¥${formatPrice(voucher.faceValue)} · ${voucher.statusLabel}",
            color = colors.accent,
            style = AppTheme.typography.numberStyle,
        )
        // A voucher with no linked product falls back to a generic label instead of a blank line.
        AppText(
            text = voucher.product?.name ?: "指定商品",
            color = colors.textPrimary,
            style = AppTheme.typography.bodyStyle,
        )
        AppText(
            text = "${DateFormatter.format(voucher.startsAt)} 至 ${DateFormatter.format(voucher.expiresAt)}",
            color = colors.textSecondary,
            style = AppTheme.typography.captionStyle,
        )
        // Only the exact source value ACTIVITY picks the first label; any other source, unknown
        // ones included, gets the platform label.
        AppText(
            text = "${if (voucher.source == "ACTIVITY") "白拿好物" else "平台发放"} " +
                "· 一券兑一件，无需补金豆",
            color = colors.textSecondary,
            style = AppTheme.typography.captionStyle,
        )
        // The button fires in both states and only its label follows availability, so onClick must
        // also handle unavailable vouchers.
        ActionButton(
            text = if (voucher.available) "去兑换" else "查看详情",
            onClick = { onClick(voucher.id) },
            variant = ButtonVariant.Ghost,
        )
    }
}
