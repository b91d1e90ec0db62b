/*
 * Shows the family balance card: a label that names the currency unit, the balance in its
 * shortened formatWan form with the unit text beside it, and a note on withdrawal. The amount and
 * the unit share a bottom-aligned Row. Balance comes from state.me.
 */
package app.ui.family

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.currency.CurrencyUnit
import app.ui.components.AppText
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.components.tag
import app.ui.theme.AppTheme

private class FamilyBalanceCardContent(
    private val state: FamilyState,
) {
    @Composable
    fun ColumnScope.Content() {
        // The unit is read once and used in the label, the tag, the unit text and the note, so all
        // four show the same value.
        val unit = CurrencyUnit.unit
        // 家庭余额标签
        AppText(
            "家庭${unit}余额",
            color = AppTheme.colors.labelColor(),
            style = AppTheme.type.labelStyle(),
        )
        Spacer(Modifier.height(3.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // When me is null, the card shows 0 instead of hiding the amount.
            val balance = state.me?.balance ?: 0
            // The visible text is the shortened formatWan form, while the tag holds the full
            // formatPlain amount followed by the unit.
            AppText(
                formatWan(balance),
                color = AppTheme.colors.valueColor(),
                style = AppTheme.type.amountStyle(),
                modifier = Modifier.tag("${formatPlain(balance)} $unit"),
            )
            val unitText = " $unit"
            // The 4dp bottom padding lifts the smaller unit text off the shared bottom edge that
            // Alignment.Bottom sets for the row.
            AppText(
                unitText,
                color = AppTheme.colors.labelColor(),
                style = AppTheme.type.labelStyle(),
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Spacer(Modifier.height(5.dp))
        AppText(
            "仅家主可提取，转入家主个人${unit}账户。",
            color = AppTheme.colors.noteColor(),
            style = AppTheme.type.noteStyle(),
        )
    }
}
