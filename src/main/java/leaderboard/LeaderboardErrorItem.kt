/*
 * Shows a failure empty state with a refresh icon. The message uses the state's error text, or a
 * generic unavailable phrase, and ends with a pull-to-retry hint.
 */
package leaderboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.ui.components.AppIcons
import app.ui.components.EmptyState2

internal class LeaderboardErrorItem(private val state: LeaderboardState) {
    @Composable
    fun LazyItemScope.errorContent() {
        EmptyState2.show(title = "排行榜加载失败", message = "${state.error ?: "排行榜暂不可用"}，请下拉重试", icon = AppIcons.instance.refresh)
    }
}
