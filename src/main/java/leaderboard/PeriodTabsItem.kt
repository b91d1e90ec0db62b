/*
 * Renders a row of equal-width pills, one for each LeaderboardPeriod, and marks the one equal to
 * state.period as selected. A tap only passes that period to onSelect and never changes state
 * here. The highlight therefore moves only when the caller supplies updated state.
 */
package leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.model.LeaderboardPeriod
import app.ui.components.FilterPill
import app.ui.theme.SizeTokens

class PeriodTabsItem(private val state: LeaderboardState, private val onSelect: (LeaderboardPeriod) -> Unit) {
    private fun selectTab(onSelect: (LeaderboardPeriod) -> Unit, period: LeaderboardPeriod) { onSelect(period) }
    @Composable
    fun composePeriodTabs(item: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxxs), verticalAlignment = Alignment.Top) {
            // Iterates the entries in enum declaration order, so adding a period adds a pill and
            // narrows all of them.
            LeaderboardPeriod.entries.forEach { period ->
                FilterPill(
                    label = period.label,
                    selected = state.period == period,
                    modifier = Modifier.weight(1f),
                    onClick = { selectTab(onSelect, period) },
                )
            }
        }
    }
}
