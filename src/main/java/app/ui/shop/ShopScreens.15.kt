/*
 * Renders the product page footer: a centered caption above one full-width action button, both
 * built from a CheckoutState. Coupon and balance flags are computed first, then two when-chains
 * pick the label and caption in matching order. The click goes to either onReload or onExchange.
 * No state is kept here.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import app.config.CurrencyUnit
import app.ui.components.AppBarWidth
import app.ui.components.AppBlockButton
import app.ui.components.AppText
import app.ui.components.formatPlain
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun ShopProductFooter(
    checkout: CheckoutState,
    onExchange: () -> Unit,
    onReload: () -> Unit,
) {
    val product = checkout.product
    // A coupon counts only when it is available and its productId equals the current product's id.
    val hasCoupon = checkout.coupons.any { it.isAvailable && it.productId == product?.id }
    val needsRefresh = checkout.balanceLoaded && checkout.balanceError == null
    // Example: with a balance of 80 and a coinPrice of 100, this is true and the caption shows a
    // shortfall of 20.
    val insufficient =
        needsRefresh &&
            product?.let { checkout.balance < it.coinPrice } == true
    // True when not loading and either needsRefresh is false or a balanceWarning exists. It picks
    // the reload label, caption and click.
    val primaryEnabled =
        !checkout.isLoading &&
            (!needsRefresh || checkout.balanceWarning != null)
    // The first matching branch wins, so reordering changes the label when several flags hold at
    // once.
    val buttonLabel =
        when {
            checkout.isLoading || product == null -> "加载中…"
            product.isSoldOut -> "已兑完"
            checkout.isSubmitting -> "提交中…"
            hasCoupon -> "选择兑换方式"
            primaryEnabled -> "重新加载余额"
            insufficient -> "${CurrencyUnit.displayName}不足"
            else -> "立即兑换"
        }
    // Same order as the label, but with no submitting case, so a submission falls through to the
    // later branches.
    val helperText =
        when {
            checkout.isLoading || product == null -> "正在加载商品与余额…"
            product.isSoldOut -> "商品已兑完"
            hasCoupon -> "有可用兑换券，可选择兑换方式"
            primaryEnabled -> "余额暂不可用，请重新加载"
            insufficient -> "还差 ${(product.coinPrice - checkout.balance).formatPlain()} ${CurrencyUnit.displayName}可兑换"
            else -> "可用 ${checkout.balance.formatPlain()} ${CurrencyUnit.displayName}"
        }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .testTag("shop-product-footer")
                .background(AppTheme.colors.surface)
                .navigationBarsPadding(),
    ) {
        AppBarWidth(
            modifier =
                Modifier.padding(
                    start = AppTheme.dimens.contentPaddingStart,
                    top = SizeTokens.spaceXs,
                    end = AppTheme.dimens.contentPaddingEnd,
                    bottom = SizeTokens.spaceXs,
                ),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs)) {
                AppText(
                    text = helperText,
                    style = AppTheme.type.caption,
                    color = AppTheme.colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A null product keeps the button disabled, because null == false fails.
                AppBlockButton(
                    text = buttonLabel,
                    // Reload the balance when it is unavailable and no coupon can be used instead.
                    onClick = if (primaryEnabled && !hasCoupon) onReload else onExchange,
                    enabled = product?.isSoldOut == false && !checkout.isLoading && !checkout.isSubmitting && (!insufficient || hasCoupon || primaryEnabled),
                    loading = checkout.isSubmitting,
                )
            }
        }
    }
}
