/*
 * Builds one reward card for a gift activity, showing the required days, the product image, the
 * title, the reference price and an action button. The title and price fall back to the activity's
 * own name and face value when it has no product. Every button click passes the activity id to the
 * callback.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.GiftActivity
import app.ui.components.AppBlockButton
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.ButtonStyle
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

internal class GiftRewardContent(
    private val activity: GiftActivity,
    private val colors: AppColors,
    private val state: GiftState,
    private val callback: (String) -> Unit,
) {

    @Composable
    fun ColumnScope.renderRewardCard() {
            AppText2("连续 ${activity.days} 天", color = colors.accent(), style = AppTheme.type.label())
            giftProductImage(activity.product, Modifier
                .fillMaxWidth()
                .height(116.dp))
            AppText2(activity.product?.title ?: activity.name, color = colors.textPrimary(), style = AppTheme.type.title())
            AppText2("参考价 ¥${formatAmount(activity.product?.marketPrice ?: activity.faceValue)}", color = colors.textSecondary(), style = AppTheme.type.label())
            // Here a claimed activity always shows the claimed label. Otherwise, a progress whose
            // activityId matches this id gives the continue label, and a null progress gives the
            // view label.
            AppBlockButton(
                // The in-progress check only applies to activities that are not claimed yet
                text = if (activity.isClaimed) "已领取" else if (state.progress?.current?.activityId == activity.id) "继续打卡" else "查看礼品",
                onClick = { callback(activity.id) },
                style = ButtonStyle.Ghost,
            )
    }
}
