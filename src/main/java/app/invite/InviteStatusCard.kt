/*
 * Renders the fallback card body shown when no invite code exists. It shows a title, a note only
 * when invite data is loaded, and a retry button wired to onRetry; invoke forwards to renderCard.
 */
package app.invite

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppButton
import app.ui.components.AppText
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

class InviteStatusCard(
    private val state: InviteState,
    private val colors: AppColors,
    private val onRetry: () -> Unit
) {

    @Composable
    fun renderCard(scope: ColumnScope) {
        // The title depends only on whether invite data is loaded, and the same null check below
        // decides whether the extra body line appears.
        val title = if (state.invite == null) "专属邀请码暂未加载" else "当前无法发起新邀请"
        AppText(
            text = title,
            style = AppTheme.type.title,
            color = colors.titleColor
        )
        if (state.invite != null) {
            AppText(
                text = "已有邀请记录与奖励进度仍可查看。",
                style = AppTheme.type.body,
                color = colors.bodyColor
            )
        }
        AppButton(text = "重新加载", onClick = onRetry)
    }

    @Composable
    operator fun invoke(scope: ColumnScope) {
        renderCard(scope)
    }
}
