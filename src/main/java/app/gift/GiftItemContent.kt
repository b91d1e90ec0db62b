/*
 * Renders one product voucher card: name, face value with status label, product title or a
 * fallback text, validity range, a source line and one button. Every tap sends the voucher's id to
 * onVoucherClick through onItemClick.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.ProductVoucher
import app.ui.components.AppBlockButton
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.ButtonStyle
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.util.DateFormatter

@Composable
fun ColumnScope.GiftItemContent(
    voucher: ProductVoucher,
    colors: AppColors,
    onVoucherClick: (String) -> Unit,
) {
    AppText2(voucher.name, style = AppTheme.type.title, color = colors.textPrimary)
    AppText2("¥${formatAmount(voucher.faceValue)} · ${voucher.statusLabel}", style = AppTheme.type.highlight, color = colors.primary)
    AppText2(voucher.product?.title ?: "指定商品", style = AppTheme.type.body, color = colors.textPrimary)
    AppText2("${DateFormatter.format(voucher.startsAt)} 至 ${DateFormatter.format(voucher.expiresAt)}", style = AppTheme.type.caption, color = colors.textSecondary)
    // Only the source "ACTIVITY" gets the activity label, and any other source value shows the
    // platform label.
    AppText2("${if (voucher.source == "ACTIVITY") "白拿好物" else "平台发放"} · 一券兑一件，无需补金豆", style = AppTheme.type.caption, color = colors.textSecondary)
    // The label depends on isAvailable, but the tap does the same thing in both cases.
    AppBlockButton(if (voucher.isAvailable) "去兑换" else "查看详情", { onItemClick(onVoucherClick, voucher) }, style = ButtonStyle.Ghost)
}

private fun onItemClick(onVoucherClick: (String) -> Unit, voucher: ProductVoucher) {
    onVoucherClick(voucher.voucherId)
}
