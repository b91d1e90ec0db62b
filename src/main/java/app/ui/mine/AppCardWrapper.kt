/*
 * Renders one card for a MeRisk message, reading MineState only to decide whether the feedback
 * button appears. The card stacks, top to bottom: the message as a title, an optional
 * pending-rewards line, one line per restriction, and the optional button. Call render from
 * composition; onFeedback is passed straight to the button.
 */
package app.ui.mine

import androidx.compose.runtime.Composable
import app.config.AppInfo
import app.model.BenefitType
import app.model.MeRisk
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.CurrencyFormatter

class AppCardWrapper(
    private val message: MeRisk,
    private val colors: AppColors,
    private val state: MineState,
    private val onFeedback: () -> Unit
) {

    @Composable
    fun render() {

        // A null message shows as an empty title rather than removing the line.
        AppCard(
            testTag = "mine-screen.mine-screen.card",
            content = {
                AppText(
                    text = message.message ?: "",
                    style = AppTheme.typography.title,
                    color = colors.textPrimary
                )

                if (message.pendingRewards > 0) {
                    // Shown only when pendingRewards is above zero, so zero or negative counts
                    // hide the line. The amount is formatted by CurrencyFormatter.format and then
                    // followed by AppInfo.currencyUnit. Each restrictions entry below becomes its
                    // own body line, and an empty list adds none.
                    AppText(
                        text = "待复核奖励 ${message.pendingRewards} 笔，共 ${CurrencyFormatter.format(message.pendingAmount)} ${AppInfo.currencyUnit}",
                        style = AppTheme.typography.body,
                        color = colors.textSecondary
                    )
                }

                message.restrictions.forEach { item ->
                    AppText(
                        text = item,
                        style = AppTheme.typography.body,
                        color = colors.textSecondary
                    )
                }

                if (state.flags.has(BenefitType.Feedback)) {
                    // Drawn only while the Feedback flag is set in state.flags; otherwise the card
                    // ends after the restrictions.
                    ActionButton(
                        text = "客服与反馈",
                        onClick = onFeedback,
                        variant = ButtonVariant.Text,
                        size = ButtonSize.Sm,
                        testTag = "mine-screen.mine-screen.button"
                    )
                }
            }
        )

    }
}
