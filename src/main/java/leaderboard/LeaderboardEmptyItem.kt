/*
 * Shows an empty-state block for a period with no ranked members. Its action label and icon invite
 * joining, and the block carries a test tag for UI tests.
 */
package leaderboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.ui.components.AppIcons
import app.ui.components.EmptyState2

internal class LeaderboardEmptyItem(private val onAction: () -> Unit) {
    @Composable
    fun LazyItemScope.emptyContent() {
        // onAction is passed unchanged to EmptyState2 as the handler for the action label.
        EmptyState2.show(title = "本期还没有上榜会员", message = "完成参与后，成绩会在统计更新时展示", action = "去参与", icon = AppIcons.instance.empty, modifier = Modifier.testTag("leaderboard-empty"), onAction = onAction)
    }
}
