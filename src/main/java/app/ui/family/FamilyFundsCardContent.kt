/*
 * Draws the body of the family fund balance card inside a caller's Column. It has a header row
 * with a label and an extract-all text button, the balance in large type followed by the currency
 * name, and a caption saying only the family head can withdraw, into their personal account. The
 * class holds the click callback, a restriction flag and the amount, and invoking it with a
 * ColumnScope draws everything.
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

import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.theme.AppTheme
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.formatPlain as formatAmount
import app.ui.components.formatWan as formatAmountShort
import app.ui.components.accessibilityLabel
import app.ui.components.AppInfo

class FamilyFundsCardContent(
    private val onExtractAll: () -> Unit,
    private val restricted: Boolean,
    private val amount: Int,
) {
    /**
     * Callers pass their ColumnScope, because Content is an extension on it and needs it for
     * Modifier.weight.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) = scope.Content()

    @Composable
    private fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the label take the spare width, which pushes the button to the
            // row's end.
            AppText(
                "家庭${AppInfo.currencyName()}余额",
                Modifier.weight(1f),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.body,
            )
            // The button is enabled only when the card is not restricted and the amount is
            // positive, so amount = 0 disables it even for an unrestricted user.
            ActionButton(
                "全部提取",
                onClick = onExtractAll,
                variant = ButtonVariant.Text,
                size = ButtonSize.Xs,
                enabled = !restricted && amount > 0,
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The visible text uses the short format, while the accessibility label reads the
            // plain format plus the currency name.
            AppText(
                formatAmountShort(amount),
                modifier = Modifier.accessibilityLabel("${formatAmount(amount)} ${AppInfo.currencyName()}"),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.display,
            )
            // In this bottom-aligned row, the 4.dp bottom padding raises the smaller currency text
            // above the display-size number's bottom edge.
            AppText(
                " ${AppInfo.currencyName()}",
                modifier = Modifier.padding(bottom = 4.dp),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.typography.body,
            )
        }
        Spacer(Modifier.height(6.dp))
        AppText(
            "仅家主可提取，转入家主个人${AppInfo.currencyName()}账户。",
            color = AppTheme.colors.textTertiary,
            style = AppTheme.typography.caption,
        )
    }
}
