/*
 * Renders the leaderboard's load-more footer as a scaffold item. More rows exist only while the
 * page has a non-null next cursor, and the loading, error and refresh flags come from the shared
 * state.
 */
package leaderboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.model.LeaderboardPage
import app.ui.components.LoadMoreFooter

class LeaderboardLoadFooter(
    private val page: LeaderboardPage,
    private val state: LeaderboardState,
    private val onLoadMore: () -> Unit,
) : LeaderboardScaffoldItem {
    @Composable
    override fun LazyItemScope.render() {
        LoadMoreFooter(
            hasMore = page.nextCursor != null,
            loading = state.loadingMore,
            error = state.moreError,
            itemCount = page.items.size + 1,
            onLoadMore = onLoadMore,
            enabled = !state.refreshing,
        )
    }
}
