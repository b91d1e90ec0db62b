/*
 * Shows the new-user reward amount as a clickable entry: formatAmount output, then the currency
 * unit name, then the pending label.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.currency.CurrencyUnit
import app.model.NewUserReward
import app.ui.components.RewardPendingText
import app.ui.components.formatAmount

/**
 * 「X 待领取」入口文字。
 */
class MineRewardPendingContent(
    private val reward: NewUserReward,
    private val onClick: () -> Unit,
) {
    @Composable
    fun Content() {
        RewardPendingText.Content(
            text = "${formatAmount(reward.amount)} ${CurrencyUnit.unitName()}待领取",
            onClick = onClick,
        )
    }
}
