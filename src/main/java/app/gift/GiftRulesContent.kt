/*
 * Renders a fixed rules block under a title, followed by the activity's end time formatted by
 * DateFormatter. Its only inputs are the activity and the colors, and it holds no state.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.model.GiftActivity
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.util.DateFormatter

@Composable
fun ColumnScope.GiftRulesContent(
    activity: GiftActivity,
    colors: AppColors,
) {
    AppText2("坚持的小约定", style = AppTheme.type.title, color = colors.textPrimary)
    AppText2(
        "每天成功展示指定插屏广告，打卡一次。漏签清零，不可补卡。\n同时仅参加一个活动，取消清空进度，不能切换。\n达标自动发礼品券，每活动限领一次，领奖后次日开始新轮。",
        style = AppTheme.type.body,
        color = colors.textSecondary,
    )
    AppText2("活动结束：${DateFormatter.format(activity.endsAt)}", style = AppTheme.type.caption, color = colors.textSecondary)
}
