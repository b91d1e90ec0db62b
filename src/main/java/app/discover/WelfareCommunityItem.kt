/*
 * Shows one welfare slot as two text tags in a flow row: its name in a 13sp title style, then its
 * amount in caption style.
 */
package app.discover

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.config.CurrencyUnit
import app.model.WelfareSlot
import app.ui.components.AppText2
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

/**
 * 福利社区可见模块项。
 */
class WelfareCommunityItem(
    private val slot: WelfareSlot,
    private val colors: AppColors,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.renderTags() {
        AppText2.text(
            text = slot.name,
            style = AppTheme.type.title.copy(fontSize = 13.sp),
            color = colors.textPrimary,
        )
        // The amount text and the currency symbol are joined by one space, so an amountText of "5"
        // is shown as "5", a space, then CurrencyUnit.symbol().
        AppText2.text(
            text = "${slot.amountText} ${CurrencyUnit.symbol()}",
            style = AppTheme.type.caption,
            color = colors.textSecondary,
        )
    }
}
