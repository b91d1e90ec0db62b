/*
 * Shows a tappable label for an unclaimed new-user reward, and passes taps to onClick.
 */
package app.ui.mine

import androidx.compose.runtime.Composable
import app.config.AppInfo
import app.model.NewUserReward
import app.ui.components.ActionLabel
import app.ui.components.CurrencyFormatter

class CouponClaimButton(
    private val reward: NewUserReward,
    private val onClick: () -> Unit
) {

    @Composable
    fun render() {

        // Joins the compact-formatted amount, a space and the currency unit, then adds the fixed
        // suffix with no space before it.
        val text =
            CurrencyFormatter.formatCompact(reward.amount) +
                    " " +
                    AppInfo.currencyUnit +
                    "待领取"

        ActionLabel(
            text = text,
            onClick = onClick
        )
    }
}
