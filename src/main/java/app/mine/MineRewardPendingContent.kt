/*
 * Shows the new-user reward amount as a clickable entry: formatAmount output, then the currency
 * unit name, then the pending label.
 */
package app.mine

import androidx.compose.runtime.Composable
import app.config.CurrencyUnit
import app.model.NewUserReward
import app.ui.components.NoticeBar
import app.ui.components.formatWan as formatAmount

/**
 * 「X 待领取」入口文字。
 */
class MineRewardPendingContent(
    private val reward: NewUserReward,
    private val onClick: () -> Unit,
) {
    @Composable
    fun Content() {
        NoticeBar(
            text = "${formatAmount(reward.amount)} ${CurrencyUnit.symbol()}待领取",
            onClick = onClick,
        )
    }
}
