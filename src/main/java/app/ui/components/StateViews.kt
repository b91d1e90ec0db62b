/*
 * Whole-area states of a screen or list: EmptyState (an icon, a title, a message and an optional
 * action) and ErrorState (the error's message and a retry button), both centred in the space they
 * get.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
fun EmptyState(
    title: String? = null,
    modifier: Modifier = Modifier,
    message: String? = null,
    icon: ImageVector? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    description: String? = null,
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SizeTokens.screenPadding, vertical = SizeTokens.spaceXxl),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConfiguredIcon(icon ?: AppIcons.emptyState, contentDescription = null, modifier = Modifier.size(SizeTokens.spaceHuge), tint = colors.textMuted)
        if (!title.isNullOrBlank()) {
            AppText(title, color = colors.textTitle, style = AppTheme.typography.emptyTitle, textAlign = TextAlign.Center)
        }
        val text = message ?: description
        if (!text.isNullOrBlank()) {
            AppText(text, color = colors.textSecondary, style = AppTheme.typography.body, textAlign = TextAlign.Center)
        }
        if (actionLabel != null && onAction != null) {
            AppButton(actionLabel, onAction, style = ButtonStyle.Outline, size = ButtonSize.Sm)
        }
    }
}

@Composable
fun ErrorState(
    message: String,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = AppTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = SizeTokens.screenPadding, vertical = SizeTokens.spaceXxl),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceS, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ConfiguredIcon(AppIcons.commonError, contentDescription = null, modifier = Modifier.size(SizeTokens.spaceHuge), tint = colors.danger)
        AppText(message.ifBlank { "加载失败" }, color = colors.textSecondary, style = AppTheme.typography.body, textAlign = TextAlign.Center)
        if (onRetry != null) {
            AppButton("重试", onRetry, style = ButtonStyle.Outline, size = ButtonSize.Sm)
        }
    }
}

/** An error line with a retry, for a section whose data failed to load; nothing without a message. */
object EmptyState2 {
    @Composable
    fun errorNotice(message: String?, onClick: () -> Unit) {
        if (message != null) NoticeBar(message, tone = AppColorRole.Danger, actionLabel = "重试", onAction = onClick)
    }
}
