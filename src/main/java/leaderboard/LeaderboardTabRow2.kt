/*
 * Draws a row of period tabs as a scaffold item, with one column per LeaderboardPeriod entry
 * holding a label above a short indicator bar. The selected tab is whichever period equals
 * state.period, and the label colour, bar colour and accessibility selected flag all follow that
 * comparison. A tap only calls onTabClick, so the caller must update state before the selection
 * moves.
 */
package leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.model.LeaderboardPeriod
import app.theme.AppColors
import app.theme.AppDimens
import app.theme.AppTheme
import app.ui.components.AppText
import app.ui.components.clickableWithRole

class LeaderboardTabRow2(
    private val state: LeaderboardState,
    private val onTabClick: (LeaderboardPeriod) -> Unit,
    private val colors: AppColors,
) : LeaderboardScaffoldItem {
    @Composable
    override fun LazyItemScope.render() {
        Row(modifier = Modifier.fillMaxWidth()) {
            // Tabs appear in the order of the enum's entries.
            LeaderboardPeriod.entries.forEach { period ->
                val selected = state.period == period
                // weight(1f) on every column splits the width evenly, so with three periods each
                // tab gets a third.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .semantics {
                                // Exposes the same selection to accessibility services, alongside
                                // the Tab role passed below.
                                this.selected = state.period == period
                            }
                            .clickableWithRole(role = Role.Tab) {
                                // Only reports the tap; the highlight moves once state.period
                                // changes.
                                onTabClick(period)
                            },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // heightIn sets only a minimum, so a label taller than AppDimens.tabHeight
                    // makes the tab grow.
                    Box(
                        modifier = Modifier.heightIn(min = AppDimens.tabHeight),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppText(
                            text = period.label,
                            color = if (selected) colors.accent else colors.textSecondary,
                            style = AppTheme.typography.labelLarge,
                        )
                    }
                    // The 28 by 3 dp bar is drawn for unselected tabs too, in the unselected
                    // colour, so the layout does not shift when the selection changes.
                    Box(
                        modifier =
                            Modifier
                                .width(28.dp)
                                .height(3.dp)
                                .background(if (selected) colors.selectedIndicator else colors.unselectedIndicator),
                    )
                }
            }
        }
    }
}
