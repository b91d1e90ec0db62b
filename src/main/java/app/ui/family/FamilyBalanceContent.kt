/*
 * Renders the family balance block inside a caller's Column: a header row with a label and an
 * extract-all button, a row with the amount and currency symbol, and a hint line. Every label
 * reads its symbol from the shared CurrencyUnit instance. The class only holds the values and
 * callback it reads during composition. Content is a ColumnScope extension, so it must run inside
 * a Column.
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
import app.ui.components.AppButton
import app.ui.components.AppText2
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.formatPlain
import app.ui.components.formatWan
import app.ui.components.tag
import app.ui.theme.AppTheme

class FamilyBalanceContent(
    private val onExtractAll: () -> Unit,
    private val isLeader: Boolean,
    private val balance: Int,
) {
    @Composable
    fun ColumnScope.Content() {
        // 余额行：颜色/字号走主题
        val currency = CurrencyUnit.instance
        val type = AppTheme.type
        val targetText = "家庭" + currency.symbol() + "余额"
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label's weight(1f) takes all the row width the button does not need, which
            // pushes the button to the row's end.
            AppText2(
                text = targetText,
                style = type.body,
                color = AppTheme.colors.textPrimary,
                modifier = Modifier.weight(1f),
            )
            // The button is enabled only when isLeader is true and balance is above zero, so a
            // balance of 0 disables it. A click calls onExtractAll directly.
            AppButton(
                text = "全部提取",
                onClick = onExtractAll,
                style = ButtonStyle.Text,
                size = ButtonSize.Xs,
                enabled = isLeader && balance > 0,
            )
        }
        Spacer(Modifier.height(4.dp))
        // 家庭余额展示
        Row(verticalAlignment = Alignment.Bottom) {
            // The visible amount uses formatWan, while the tag holds the formatPlain amount, a
            // space and the symbol. Bottom alignment of the row lines this caption up with the
            // larger symbol text beside it.
            AppText2(
                text = formatWan(balance),
                style = type.caption,
                color = AppTheme.colors.textSecondary,
                modifier = Modifier.tag(formatPlain(balance) + " " + currency.symbol()),
            )
            // The 4dp bottom padding lifts the symbol off the shared bottom edge of the row.
            AppText2(
                text = " " + currency.symbol(),
                style = type.body,
                color = AppTheme.colors.textPrimary,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
        AppText2(
            // 仅家主可提取余额
            text = "仅家主可提取，转入家主个人" + currency.symbol() + "账户。",
            style = type.small,
            color = AppTheme.colors.textHint,
        )
    }
}
