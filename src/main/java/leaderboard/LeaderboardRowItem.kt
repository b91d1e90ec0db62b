/*
 * Renders one leaderboard summary row with two equal-width centred labels: the metric name with
 * its subtitle, and the last-update date of the current page. All text uses the body style and the
 * secondary text colour from the supplied colors.
 */
package leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import app.model.LeaderboardPage
import app.ui.components.AppText2
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import util.DateFormatter

/**
 * Holds everything the row needs, so rowContent has no parameters and must be called inside a
 * lazy-list item scope. page may be null before any data exists.
 */
internal class LeaderboardRowItem(
    private val state: LeaderboardState,
    private val subtitle: String,
    private val colors: AppColors,
    private val page: LeaderboardPage?,
) {
    @Composable
    fun LazyItemScope.rowContent() {
        // Wraps subtitle in full-width parentheses after the kind's label, so label "A" and
        // subtitle "B" give "A（B）".
        val label = "${state.kind.label()}（$subtitle）"
        // Only the part before the first space (the date) is shown
        val updated = if (page == null) "—" else "更新于 ${DateFormatter.instance.format(page.updatedAt).substringBefore(' ')}"
        // The row is at least as tall as the minimumTouchSize size token, and its two texts are
        // spaced by spaceS.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().heightIn(min = SizeTokens.instance.minimumTouchSize),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.instance.spaceS),
        ) {
            // weight(1f) on both texts splits the row width evenly. The test tags let UI tests
            // find each label.
            AppText2.text(label, textAlign = TextAlign.Center, textStyle = AppTheme.instance.type.body, color = colors.textSecondary(), modifier = Modifier.weight(1f).testTag("leaderboard-metric"))
            AppText2.text(updated, textAlign = TextAlign.Center, textStyle = AppTheme.instance.type.body, color = colors.textSecondary(), modifier = Modifier.weight(1f).testTag("leaderboard-updated"))
        }
    }
}
