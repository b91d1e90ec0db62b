/*
 * Shows a family summary: a row with the family name and a brand-coloured status chip, then a
 * small gap and a member-count caption. Values come from the given FamilyInfo and text colours
 * from the given AppColors.
 */
package app.ui.scan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import app.model.FamilyInfo
import app.ui.components.AppColorRole
import app.ui.components.AppText
import app.ui.components.StateChip
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

class JoinFamilyCardLambda(
    private val family: FamilyInfo,
    private val colors: AppColors,
) {
    @Composable
    fun ColumnScope.content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name only the width left after the chip, and long names are cut
            // to one line with an ellipsis, so the chip keeps its space.
            AppText(
                family.name,
                Modifier.weight(1f),
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.type.title.copy(fontWeight = FontWeight.SemiBold),
            )
            StateChip(text = family.statusLabel, role = AppColorRole.Brand, buttonId = "scan-screen.join-family-screen.tag")
        }
        Spacer(Modifier.height(SizeTokens.spaceXxs))
        // The count is put into the text as is, e.g. memberCount 3 gives 已有 3 人加入.
        AppText("已有 ${family.memberCount} 人加入", color = colors.textSecondary, style = AppTheme.type.caption)
    }
}
