/*
 * Renders a family summary inside a column. The first row holds the family name and a
 * brand-coloured tag, followed by a small gap and then a caption with the member count. Colours
 * come from the passed AppColors, while text styles come from the current AppTheme.
 */
package app.scan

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
import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppColor
import app.ui.components.AppTag
import app.ui.components.AppText

@Composable
private fun ColumnScope.FamilyInfoCard(
    info: FamilyInfo, colors: AppColors,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f makes the name fill the width the tag leaves free, and one line with an
        // ellipsis keeps a long name from pushing the tag off the row.
        AppText(
            text = info.name, modifier = Modifier.weight(1f),
            color = colors.title,
            style = AppTheme.current.body.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        AppTag(text = info.tag, color = AppColor.Brand, testTag = "scan-screen.join-family-screen.tag")
    }
    Spacer(Modifier.height(AppDimens.spacingSmall()))
    // The caption says how many people have joined; for example, memberCount 3 yields 已有 3 人加入.
    AppText("已有 ${info.memberCount} 人加入", color = colors.textSecondary, style = AppTheme.current.caption)
}
