/*
 * Renders one invitee card inside a caller's column. The top row holds a 36dp avatar and a text
 * column with the name, join date and invite status, and below it come a full-width last-activity
 * line and a small text button. Both dates go through DateFormatter.format, and the button passes
 * the constructor's onClick on unchanged.
 */
package app.invite

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.InviteeDetail
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.components.Avatar
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.util.DateFormatter

internal class InviteCardContent(
    private val item: InviteeDetail,
    private val colors: AppColors,
    private val onClick: () -> Unit
) {
    @Composable
    fun ColumnScope.render() {
        Row(horizontalArrangement = Arrangement.spacedBy(SizeTokens.xs), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Avatar(CurrencyUnit.resolveUrl(item.avatarUrl), size = 36.dp)
            // weight(1f) gives the text column whatever width the avatar leaves, so a long name is
            // cut to one ellipsized line and never pushes the avatar aside.
            Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.xxs), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                AppText(item.displayName, color = colors.textPrimary, style = AppTheme.type.title, overflow = TextOverflow.Ellipsis, maxLines = 1)
                val joined = DateFormatter.format(item.joinedAt)
                // If the formatted date is blank, for whatever reason, the label shows the
                // no-record placeholder rather than ending empty.
                AppText("加入时间 ${if (joined.isBlank()) "暂无记录" else joined}", color = colors.textSecondary, style = AppTheme.type.hint)
                InviteStatus(item)
            }
        }
        val activity = DateFormatter.format(item.lastActiveAt)
        AppText("最近活动 ${if (activity.isBlank()) "暂无记录" else activity}", color = colors.textSecondary, style = AppTheme.type.hint, modifier = Modifier.fillMaxWidth().padding(top = SizeTokens.xxs))
        AppButton("查看进度 ›", onClick, style = ButtonStyle.Text, size = ButtonSize.Sm)
    }
}
