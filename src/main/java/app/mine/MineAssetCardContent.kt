/*
 * Renders the risk-control card: a title from the risk message, an optional summary of rewards
 * awaiting review, one caption per restriction, and a customer service button. All the text comes
 * from MeRisk, while MineState only decides whether the button is shown.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.config.CurrencyUnit
import app.model.BannerTarget
import app.model.MeRisk
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppText2
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.formatWan
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

/**
 * 风控提示 + restrictions 列表 + 可选「客服与反馈」按钮。
 */
class MineAssetCardContent(
    private val risk: MeRisk,
    private val colors: AppColors,
    private val state: MineState,
    private val onCustomerService: () -> Unit,
) {
    @Composable
    fun Content() {
        AppCard(testTag = "mine-screen.mine-screen.card") {
            // A null message still renders a title line, just with empty text.
            AppText2.text(
                text = risk.message ?: "",
                color = colors.primaryText,
                style = AppTheme.type.title,
            )
            // Shown only for a positive count. For example, 3 pending rewards give a line with 3,
            // the formatWan-formatted pendingAmount and the currency unit name.
            if (risk.pendingRewards > 0) {
                AppText2.text(
                    text = "待复核奖励 ${risk.pendingRewards} 笔，共 ${formatWan(risk.pendingAmount)} ${CurrencyUnit.symbol()}",
                    color = colors.secondaryText,
                    style = AppTheme.type.caption,
                )
            }
            // Restrictions render in list order, and an empty list adds nothing.
            risk.restrictions.forEach { restriction ->
                AppText2.text(
                    text = restriction,
                    color = colors.secondaryText,
                    style = AppTheme.type.caption,
                )
            }
            // The button appears only when BannerTarget.Feedback is in state.flags.
            if (state.flags.isEnabled(BannerTarget.Feedback)) {
                AppButton(
                    text = "客服与反馈",
                    onClick = onCustomerService,
                    style = ButtonStyle.Text,
                    size = ButtonSize.Sm,
                    testTag = "mine-screen.mine-screen.button",
                )
            }
        }
    }
}
