/*
 * Renders the leaderboard's hero banner: a gradient card with a fixed tagline, the current board
 * kind's label beside a leaderboard icon, and the statistics period. Colors, the loaded page and
 * the screen state are fixed at construction, so the banner only reflects new data when a new
 * instance is composed. While page is null, the period line shows a loading placeholder instead of
 * dates.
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
import app.model.LeaderboardPage
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ConfiguredIcon
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.LocalAppTheme
import app.util.DateFormatter

class HeroCardItem(private val colors: AppColors, private val page: LeaderboardPage?, private val state: LeaderboardState) {
    @Composable
    fun composeHeroCard(item: LazyItemScope) {
        // Modifier order matters here. The outer vertical padding spaces the card from its
        // neighbours. The background then paints the gradient in the rounded shape, whose radius
        // is read from the hero_radius theme token. The inner 16dp padding keeps the content
        // inside that painted area.
        Column(Modifier.fillMaxWidth().padding(vertical = 12.dp).background(Brush.linearGradient(listOf(colors.heroGradientStart, colors.heroGradientMiddle, colors.heroGradientEnd)), RoundedCornerShape((LocalAppTheme.current.tokens.dimension("hero_radius")).dp)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            AppText("会员专属 · 每一份努力都有记录", color = colors.onHeroMuted, style = AppTheme.type.bodySmall)
            // The label takes weight 1f, so it fills the spare width and the 30dp icon stays at
            // the row's end however long the label is.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { AppText(state.kind.label, color = colors.onHero, style = AppTheme.type.titleLarge, modifier = Modifier.weight(1f)); ConfiguredIcon(AppIcons.leaderboard, null, Modifier.size(30.dp), colors.onHero) }
            // The period end is exclusive, so the last counted day is shown
            AppText(page?.let { "${DateFormatter.formatDate(it.startsAt)} — ${DateFormatter.parseDate(it.endsAt)?.minusDays(1).toString()} · 北京时间" } ?: "统计周期加载中…", color = colors.onHeroMuted, style = AppTheme.type.bodySmall)
        }
    }
}
