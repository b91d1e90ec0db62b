/*
 * Renders the body of one gift activity's card inside a column: day count, product image, title,
 * reference price and an action button. The button's label depends on the activity's claim status
 * and on which activity the shared GiftState marks as current. Clicking it passes the activity id
 * to onGiftClick.
 */
package app.gift

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.model.GiftActivity

import app.theme.AppColors
import app.theme.AppTheme

import app.ui.components.ActionButton
import app.ui.components.AppText
import app.ui.components.ButtonVariant

class RewardCardContent(
    private val activity: GiftActivity,
    private val colors: AppColors,
    private val state: GiftState,
    private val onGiftClick: (String) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        AppText("连续 ${activity.days} 天", color = colors.accent, style = AppTheme.typography.body)
        ProductImageEntry(activity.product, Modifier.fillMaxWidth().height(116.dp))
        // Falls back to the activity name when the activity has no product.
        AppText(activity.product?.title ?: activity.name, color = colors.textSecondary, style = AppTheme.typography.titleSmall)
        // The price falls back to the activity's face value when no product is attached.
        AppText("参考价 ¥${formatPrice(activity.product?.price ?: activity.faceValue)}", color = colors.textPrimary, style = AppTheme.typography.body)
        // The activity currently in progress keeps the user checking in; others just show details
        val label = when {
            // Checked first, so a claimed activity shows the claimed label even if it is also the
            // current one.
            activity.isClaimed -> "已领取"
            // Safe calls make a null progress or null current entry fall through to the default
            // label.
            state.progress?.current?.id == activity.id -> "继续打卡"
            else -> "查看礼品"
        }
        ActionButton(
            text = label,
            onClick = { onGiftClick(activity.id) },
            variant = ButtonVariant.Ghost
        )
    }
}
