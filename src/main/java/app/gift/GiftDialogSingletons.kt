/*
 * Holds one shared composable lambda that renders a single small-typography notice inside a
 * dialog's column layout.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.theme.AppTheme
import app.ui.components.AppText

object GiftDialogSingletons {
    // 礼品页对话框中的提示文字
    val dialogContent: @Composable ColumnScope.() -> Unit = {
        AppText(
            text = "取消后当前连续进度清零，再次参加需重新累计；已获得的礼品券保留。",
            style = AppTheme.typography.small,
        )
    }
}
