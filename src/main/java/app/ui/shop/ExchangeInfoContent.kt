/*
 * Shows exchange information for a product at checkout. It reads the available coin balance from
 * the checkout state, offers a retry path when the balance failed to load, and adds a delivery
 * note that depends on the kind of product.
 */
package app.ui.shop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.config.CurrencyUnit
import app.model.ShopProduct
import app.ui.components.AppBlockButton
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.NoticeBar
import app.ui.components.formatPlain
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

internal class ExchangeInfoContent(
    private val colors: AppColors,
    private val state: CheckoutState,
    private val onRetry: () -> Unit,
    private val product: ShopProduct
) {
    @Composable
    fun ColumnScope.render() {
        AppText("兑换信息", color = colors.textPrimary, style = AppTheme.type.titleStyle)
        Spacer(Modifier.height(SizeTokens.spaceXxs))
        // Until balanceLoaded is true a dash replaces the number, so an unloaded default balance
        // is not shown as a real value.
        ShopNotice("可用${CurrencyUnit.coinName}", if (state.balanceLoaded) state.balance.formatPlain() else "—")
        if (state.balanceError != null) {
            NoticeBar("余额加载失败，重新加载后再确认兑换。")
            Spacer(Modifier.height(AppTheme.dimens.cardMinHeight))
            // The button is disabled while state.isLoading, so taps cannot start another reload in
            // the middle of a load.
            AppBlockButton("重新加载余额", onRetry, style = ButtonStyle.Ghost, enabled = !state.isLoading)
        }
        // Virtual products take precedence, so their blocked provinces are not listed even when
        // present.
        if (product.isVirtual) {
            ShopNotice("交付方式", "兑换后查看订单", true)
        } else if (product.blockedProvinces.isNotEmpty()) {
            ShopNotice("不发货地区", product.blockedProvinces.joinToString("、"), true)
        }
    }
}
