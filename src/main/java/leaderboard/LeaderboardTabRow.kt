/*
 * Draws one tag for each LeaderboardTab entry in an evenly split row. The tag whose value equals
 * state.period is marked selected, and a tap is passed to onSelect.
 */
package leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.model.LeaderboardTab
import app.theme.AppDimens
import app.ui.components.AppTag

class LeaderboardTabRow(
  private val state: LeaderboardState,
  private val onSelect: (LeaderboardTab) -> Unit
) {
  @Composable
  fun LazyItemScope.renderTabs() {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppDimens.tabSpacing), verticalAlignment = Alignment.Top) {
      // Each tag gets equal weight, so the tags share the row width.
      LeaderboardTab.entries.forEach { tabValue ->
        AppTag(tabValue.label, state.period == tabValue, Modifier.weight(1f)) { selectTab(tabValue) }
      }
    }
  }

  /**
   * Only reports the tab; the highlight moves once the caller updates state.period.
   */
  private fun selectTab(tab: LeaderboardTab) {
    onSelect(tab)
  }
}
