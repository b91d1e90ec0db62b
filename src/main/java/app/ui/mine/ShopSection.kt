/*
 * Draws the wallet part of the mine screen, then an optional voucher card, then an optional
 * trailing retry prompt. Which pieces appear depends only on walletLoaded, walletError and the
 * Shop flag in MineState. onWallet is the retry action in both error paths, and onShop is the
 * voucher card's click.
 */
package app.ui.mine

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.model.BenefitType
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.DividerHelper

class ShopSection(
    private val state: MineState,
    private val onWallet: () -> Unit,
    private val onRewards: () -> Unit,
    private val onVip: () -> Unit,
    private val onShop: () -> Unit,
    private val colors: AppColors
) {

    @Composable
    fun render() {

        // When the wallet has not loaded, a banner replaces the assets card. If walletError is
        // null, the banner shows the fixed fallback text.
        if (!state.walletLoaded) {
            DividerHelper.errorBanner(
                message = state.walletError ?: "资产加载失败",
                onRetry = onWallet
            )
        } else {

            // Receives the whole state and forwards the rewards and VIP taps.
            MineAssetsCardBridge(
                state = state,
                onRewards = onRewards,
                onVip = onVip
            )
        }

        // The gap spacer sits inside this branch, so it disappears together with the card when the
        // Shop flag is off.
        if (state.flags.has(BenefitType.Shop)) {

            Spacer(
                modifier = Modifier.height(AppTheme.dimens.gap)
            )

            AppCard(
                onClick = onShop,
                content = {

                    AppText(
                        text = "我的兑换券",
                        style = AppTheme.typography.headline,
                        color = colors.textPrimary
                    )

                    AppText(
                        text = "白拿好物礼品券 · 指定商品免费兑",
                        style = AppTheme.typography.body,
                        color = colors.textSecondary
                    )
                }
            )
        }

        // This covers an error after a successful load, for example when walletLoaded is true and
        // walletError is set. The assets card stays visible and this retry prompt is added at the
        // end. An error before load is already handled by the banner above.
        if (
            state.walletLoaded &&
            state.walletError != null
        ) {

            DividerHelper.retryMessage(
                message = state.walletError,
                onClick = onWallet
            )
        }
    }
}
