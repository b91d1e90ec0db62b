/*
 * Renders one family member as a centered card: avatar, nickname, contribution total with the
 * currency symbol, and an optional state chip. Colors come from the constructor and typography
 * from the theme, and the column is emitted inside the caller's ColumnScope.
 */
package app.ui.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.FamilyMemberRow
import app.ui.components.AppColorRole
import app.ui.components.AppText
import app.ui.components.AvatarView
import app.ui.components.StateChip
import app.ui.components.formatWan
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/** 成员卡片内容：头像、昵称、贡献额、状态标签。 */
internal class MemberCardColumn(
    private val member: FamilyMemberRow,
    private val colors: AppColors,
) {
    @Composable
    fun ColumnScope.renderMemberCard() {
        val currency = CurrencyUnit
        val type = AppTheme.type
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs), horizontalAlignment = Alignment.CenterHorizontally) {
            AvatarView(currency.resolveUrl(member.avatarUrl), 40.dp)
            // A null nickname shows a fixed placeholder label instead of an empty line.
            AppText(member.nickname ?: "已注销用户",
                color = colors.textPrimary, textAlign = TextAlign.Center, style = type.bodyMedium)
            // The total goes through formatWan and the symbol follows the number.
            AppText("贡献 ${formatWan(member.contributedTotal)} ${currency.symbol()}",
                color = colors.textSecondary, style = type.caption)
            // A member who has left always gets the muted chip, even if their role is LEADER.
            // Otherwise only the exact role "LEADER" gets a brand chip showing roleLabel, and
            // every other role gets no chip.
            if (member.isLeft) StateChip("已退出", AppColorRole.Muted, buttonId = "family-screen.family-screen.tag")
            else if (member.role == "LEADER") StateChip(member.roleLabel, AppColorRole.Brand, buttonId = "family-screen.family-screen.tag-2")
        }
    }
}
