/*
 * Renders one leaderboard entry card by index. It puts the entry's content on the surface colour
 * with horizontal padding and draws a divider under it. The entries list, colours and kind are
 * fixed at construction.
 */
package leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.LeaderboardEntry
import app.ui.components.EmptyState2
import app.ui.theme.AppColors

internal class LeaderboardItemCard(
    private val entries: List<LeaderboardEntry>,
    private val colors: AppColors,
    private val state: LeaderboardState,
) {
    @Composable
    fun LazyItemScope.itemCard(index: Int) {
        // index must be within entries' bounds, or list access throws.
        val entry = entries[index]
        // background comes before padding in the chain, so the surface colour also fills the 12dp
        // side padding.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.background(colors.surface()).padding(horizontal = 12.dp),
        ) {
            entryContent(entry, state.kind)
            // The divider sits inside the same padded column, so it is inset by the same
            // horizontal padding.
            EmptyState2.divider()
        }
    }
}
