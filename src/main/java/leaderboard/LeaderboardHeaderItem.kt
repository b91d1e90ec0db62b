/*
 * Wraps the podium header for the current page in a top-start column with bottom spacing. Both the
 * podium data and the leaderboard kind come from the constructor.
 */
package leaderboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.model.LeaderboardPage

/**
 * Unlike the row item, page is non-null here, so callers must already have a loaded page.
 */
internal class LeaderboardHeaderItem(
    private val page: LeaderboardPage,
    private val state: LeaderboardState,
) {
    @Composable
    fun LazyItemScope.headerContent() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(bottom = 12.dp),
        ) {
            // The kind is passed along with the podium, so the header can vary with the
            // leaderboard kind.
            podiumHeader(page.podium, state.kind)
        }
    }
}
