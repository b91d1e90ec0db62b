/*
 * Shows the user's running gift task as three lines of text: a label, a streak-over-target count
 * and a prompt to continue, all read from the participation given at construction.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.GiftParticipation
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

internal class GiftPendingTaskContent(
    private val colors: AppColors,
    private val participation: GiftParticipation,
) {

    @Composable
    fun ColumnScope.renderPendingTask() {
            AppText2("我的进行中任务", color = colors.textSecondary(), style = AppTheme.type.label())
            // With a streak of 3 and days of 7, this line reads 3 / 7.
            AppText2("已连续 ${participation.streak} / ${participation.days} 天", color = colors.accent(), style = AppTheme.type.title())
            AppText2("继续打卡 ›", color = colors.textPrimary(), style = AppTheme.type.body())
    }
}
