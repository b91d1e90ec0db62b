/*
 * Renders the checkout payment-method picker from a CheckoutState: a currency option, then one
 * card per voucher. Clicking the currency card sends a null voucher id through onSelect, and
 * clicking a voucher card sends that voucher's id. Each card is highlighted by comparing its id
 * with state.selectedVoucherId, so the state, not this class, decides which card is selected.
 * Error and stale-selection notices come after the cards, and the reload button calls onRetry.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.config.CurrencyUnit
import app.ui.components.AppBlockButton
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.NoticeBar
import app.ui.shop.CheckoutPaymentOption as shopCard
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class CheckoutContentRenderer(
    private val state: CheckoutState,
    private val onSelect: (voucherId: String?) -> Unit,
    private val onRetry: () -> Unit
) {
    @Composable
    fun ColumnScope.renderContent() {
        Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
            AppText("支付方式", style = AppTheme.type.titleSmall, color = AppTheme.colors.textPrimary)
            // A null voucher id means paying in currency, so this card is selected whenever no
            // voucher id is held.
            shopCard(
                "${CurrencyUnit.symbol}支付",
                "按商品价格扣除${CurrencyUnit.symbol}",
                selected = state.selectedVoucherId == null,
                enabled = !state.isLoading && !state.isBusy,
                onClick = { onSelect(null) }
            )
            // A voucher card is enabled only when voucherCount is exactly 1, the voucher is
            // available and nothing is loading or busy. With a count of 2, every voucher card is
            // disabled and shows the one-item-only hint instead.
            state.vouchers.forEach { voucher ->
                shopCard(
                    voucher.name,
                    if (state.voucherCount == 1) "指定商品 1 件 · 无需补付${CurrencyUnit.symbol}" else "兑换券仅支持指定商品一件",
                    selected = state.selectedVoucherId == voucher.voucherId,
                    enabled = state.voucherCount == 1 && voucher.isAvailable && !state.isLoading && !state.isBusy,
                    onClick = { onSelect(voucher.voucherId) }
                )
            }
            if (state.vouchers.isEmpty()) {
                AppText("暂无本商品可用兑换券", style = AppTheme.type.bodySmall, color = AppTheme.colors.textSecondary)
            }
            state.errorMessage?.let {
                NoticeBar(text = it)
                AppBlockButton("重新加载兑换券", onRetry, style = ButtonStyle.Ghost, enabled = !state.isLoading)
            }
            // A voucher id is selected but no matching voucher is available any more
            if (state.selectedVoucherId != null && state.selectedVoucher == null) {
                NoticeBar("所选兑换券已失效或暂不可用，请重试或更换支付方式")
            }
        }
    }
}
