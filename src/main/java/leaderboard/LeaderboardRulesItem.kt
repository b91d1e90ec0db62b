/*
 * Wraps the rules content in a card as a lazy list item. It passes its colours, page and expanded
 * state straight through to LeaderboardRulesContent.
 */
package leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.model.LeaderboardPage
import app.theme.AppColors
import app.ui.components.AppCard

class LeaderboardRulesItem(
  private val colors: AppColors,
  private val page: LeaderboardPage?,
  private val expanded: MutableState<Boolean>
) {
  @Composable
  fun LazyItemScope.renderRulesSection() {
    // A new content object is built on each recomposition; it holds no state of its own, so
    // nothing is lost.
    val rulesContent = LeaderboardRulesContent(colors, page, expanded)
    // with(rulesContent) brings the ColumnScope extension renderRules into scope inside the card's
    // content lambda.
    AppCard(modifier = Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = { with(rulesContent) { renderRules() } })
  }
}
