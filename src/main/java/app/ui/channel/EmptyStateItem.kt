/*
 * Shows the channel error as an empty-state message with a retry action, and falls back to a fixed
 * default text when state.error is null.
 */
package app.ui.channel

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.EmptyState

// 错误空态：显示错误信息（无错误信息时显示默认文案），可重试。
internal class EmptyStateItem(
    private val state: ChannelState,
    private val onRetry: () -> Unit
) {
    @Composable
    fun renderItem(item: LazyItemScope) {
        EmptyState(
            message = state.error ?: "渠道管理暂不可用",
            onAction = onRetry
        )
    }
}
