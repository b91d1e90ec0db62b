/*
 * Renders a single full-width centred line saying the refresh failed, the last rank is kept, and
 * pulling down retries.
 */
package leaderboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import app.ui.components.AppText2
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * Only cachedRank and colors are needed. It appears to be meant for a refresh that failed while a
 * previously loaded rank is still shown.
 */
internal class LeaderboardRefreshFailedItem(
    private val cachedRank: String,
    private val colors: AppColors,
) {
    @Composable
    fun LazyItemScope.refreshFailedContent() {
        // cachedRank is concatenated as-is, with no formatting or check.
        val reason = "刷新失败，保留上次排名：" + cachedRank + "。下拉可重试"
        AppText2.text(reason, textAlign = TextAlign.Center, textStyle = AppTheme.instance.type.body, color = colors.textSecondary(), modifier = Modifier.fillMaxWidth().padding(vertical = SizeTokens.instance.spaceS))
    }
}
