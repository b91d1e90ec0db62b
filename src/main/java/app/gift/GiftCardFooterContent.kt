/*
 * Renders the fixed footer of a gift activity card inside the caller's Column: a title, a static
 * rules paragraph and the activity's end time. Only the end line depends on data, formatted by
 * DateFormatter from activity.endsAt.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.GiftActivity
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppText
import app.util.DateFormatter

private class GiftCardFooterContent(
    private val colors: AppColors,
    private val activity: GiftActivity,
) {
    @Composable
    fun ColumnScope.Content() {
        AppText(
            text = "坚持的小约定",
            color = colors.textPrimary,
            style = AppTheme.typography.titleStyle,
        )
        // The rules are joined with explicit newlines, so the break between each rule is set here
        // rather than by layout.
        AppText(
            text = "每天完成指定广告，打卡一次。漏签清零，不可补卡。\n" +
                "同时仅参加一个活动，取消清空进度，不能切换。\n" +
                "达标自动发礼品券，每活动限领一次，领奖后次日开始新轮。",
            color = colors.textSecondary,
            style = AppTheme.typography.bodyStyle,
        )
        AppText(
            text = "活动结束：${DateFormatter.format(activity.endsAt)}",
            color = colors.textSecondary,
            style = AppTheme.typography.captionStyle,
        )
    }
}
