/*
 * Shows a one-line card notice, in the card's text color and body style, saying the account's
 * balance in the current currency unit and its sign-up records are kept.
 */
package app.task

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.currency.CurrencyUnit
import app.ui.components.AppText2
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

private class TaskCardNoticeContent(private val colors: AppColors) {
    @Composable
    fun ColumnScope.renderNotice() {
        // The unit name is read on every composition, so the sentence matches what CurrencyUnit
        // reports at that moment.
        val unitName = CurrencyUnit.unitName()
        AppText2(
            text = "当前账户的" + unitName + "与报名记录全部保留。",
            color = colors.cardText,
            textStyle = AppTheme.typography.body
        )
    }

}
