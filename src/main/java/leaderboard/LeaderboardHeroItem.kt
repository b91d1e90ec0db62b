/*
 * Draws the leaderboard header card inside a lazy list item: a gradient block with a fixed
 * caption, a row that pairs the current board kind's name with an icon, and a line for the
 * statistics period. The colours, the page and the state come in through the constructor and are
 * only read here. A null page swaps the period for a loading text.
 */
package leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import app.config.LocalResourceBundle
import app.model.LeaderboardPage
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.util.DateFormatter

class LeaderboardHeroItem(
  private val colors: AppColors,
  private val page: LeaderboardPage?,
  private val state: LeaderboardState
) {
  @Composable
  fun LazyItemScope.renderHero() {
    // The first padding leaves a 12dp gap outside the gradient, and the padding after background
    // insets the content 16dp inside it; the corner radius is read from the "hero_radius" token.
    Column(
      modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp).background(brush = Brush.linearGradient(listOf(colors.heroStart, colors.heroMid, colors.heroEnd)), shape = RoundedCornerShape(LocalResourceBundle.current.tokens.dimen("hero_radius").dp)).padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.Start
    ) {
      AppText("会员专属 · 每一份努力都有记录", color = colors.subtleText, style = AppTheme.typography().bodyStyle)
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The label follows state.kind, so it changes whenever the state's kind changes.
        val rankText = state.kind.displayName
        // The weight makes the label take the free width, which pushes the icon to the row's end.
        AppText(rankText, color = colors.accent, style = AppTheme.typography().labelStyle, modifier = Modifier.weight(1f))
        AppIcon(AppIcons.heroIcon, modifier = Modifier.size(30.dp), tint = colors.accent)
      }
      // endsAt is parsed and moved back one day, so an end that falls on the next period's first
      // day shows as this period's last day.
      val periodText = page?.let { activePage -> "${DateFormatter.formatDate(activePage.startsAt)} — ${DateFormatter.parseDate(activePage.endsAt)?.minusDays(1L)} · 北京时间" } ?: "统计周期加载中…"
      AppText(periodText, color = colors.subtleText, style = AppTheme.typography().bodyStyle)
    }
  }
}
