/*
 * Renders the checkout fee breakdown: the amount due, the available balance and, when loading the
 * balance failed, a notice with a reload button wired to onRetry. Every value is read from the
 * CheckoutState passed in, and nothing is computed or stored here.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.config.CurrencyUnit
import app.ui.components.AppBlockButton
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.NoticeBar
import app.ui.components.formatPlain
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class CheckoutFeeDetailRenderer(
    private val state: CheckoutState,
    private val onRetry: () -> Unit
) {
    @Composable
    fun ColumnScope.renderFeeDetails() {
        AppText("费用明细", style = AppTheme.type.titleSmall, color = AppTheme.colors.textPrimary)
        // With a voucher selected, the amount due is shown as one voucher instead of voucherValue
        // in currency.
        InfoRow(
            "需支付",
            if (state.selectedVoucher != null) "商品兑换券 × 1"
            else "${formatPrice(state.voucherValue)} ${CurrencyUnit.symbol}",
            emphasized = true,
            verticalPadding = SizeTokens.spaceXs
        )
        // When hasBalance is false, a dash is shown instead of a balance figure, so an unloaded
        // balance never reads as zero.
        InfoRow(
            "可用余额",
            if (state.hasBalance) "${formatPlain(state.balance)} ${CurrencyUnit.symbol}" else "—",
            emphasized = false,
            verticalPadding = SizeTokens.spaceXs
        )
        state.balanceLoadError?.let {
            NoticeBar("余额加载失败，重新加载后再确认兑换。")
            Spacer(Modifier.height(AppTheme.dimens.cardMinHeight))
            // The button stays disabled while balanceLoading is true.
            AppBlockButton(
                "重新加载余额",
                onRetry,
                style = ButtonStyle.Ghost,
                enabled = !state.balanceLoading
            )
        }
    }
}
