/*
 * Renders the family balance card body inside a caller's Column: a headline naming the currency, a
 * row holding the formatted balance followed by the currency name, and a muted note below. The
 * currency name is read once per composition and reused in every text that mentions it.
 */
package app.ui.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.config.AppInfo

import app.theme.AppTheme
import app.ui.components.AppText
import app.ui.components.CurrencyFormatter
import app.ui.components.ShopModifiers

internal class BalanceCardContent(private val state: FamilyState) {
    @Composable
    fun ColumnScope.Content() {
        val currency = AppInfo.currencyName()
        AppText("家庭${currency}余额", color = AppTheme.colors.textPrimary, style = AppTheme.typography.headline)
        Spacer(Modifier.height(3.dp))
        // Bottom alignment, together with the 4.dp bottom padding on the currency suffix, sets how
        // the amount and the currency name line up at their lower edge.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // When state.my is null the card shows a balance of 0 and does not fail.
            val balance = state.my?.balance ?: 0
            // Two formatters are used here: format(balance) gives the visible text, and
            // formatAmount(balance) joined with a space and the currency name is handed to the
            // coinDetails modifier.
            AppText(
                text = CurrencyFormatter.format(balance),
                modifier = ShopModifiers.coinDetails(Modifier, CurrencyFormatter.formatAmount(balance) + " " + currency),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.label
            )
            // The leading space in this text is the only gap between the amount and the currency
            // name, because the Row adds no spacing of its own.
            AppText(
                text = " $currency",
                modifier = Modifier.padding(bottom = 4.dp),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.headline
            )
        }
        Spacer(Modifier.height(5.dp))
        AppText("仅家主可提取，转入家主个人${currency}账户。", color = AppTheme.colors.textMuted, style = AppTheme.typography.caption)
    }
}
