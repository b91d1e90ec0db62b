/*
 * Renders the body of a card that summarizes the user's in-progress participation: a heading, the
 * streak against the total days, and a prompt to keep checking in. It has no click handling of its
 * own.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import app.model.GiftParticipation
import app.theme.AppColors
import app.theme.AppTheme

import app.ui.components.AppText

class TaskProgressCardContent(
    private val colors: AppColors,
    private val participation: GiftParticipation
) {
    @Composable
    fun ColumnScope.Content() {
        AppText("我的进行中任务", color = colors.textPrimary, style = AppTheme.typography.body)
        // Both numbers are shown as stored, with no clamping, so a streak above the day count
        // would appear as is.
        AppText("已连续 ${participation.streak} / ${participation.days} 天", color = colors.accent, style = AppTheme.typography.titleSmall)
        AppText("继续打卡 ›", color = colors.textSecondary, style = AppTheme.typography.caption)
    }
}
