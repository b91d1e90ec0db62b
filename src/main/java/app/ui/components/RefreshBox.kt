/*
 * Wraps Material 3 PullToRefreshBox so callers pass only the refreshing flag, the refresh callback
 * and the content, while the spinner is drawn at top centre in the app theme's background and
 * indicator colours.
 */
package app.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.AppTheme

/** 使用应用主题配色指示器的下拉刷新容器。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The same remembered state goes to both the box and the indicator, so the indicator follows
    // the drag distance the box measures; separate states would leave the indicator still while
    // the user pulls.
    val state = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = onRefresh,
        modifier = modifier,
        state = state,
        contentAlignment = Alignment.TopCenter,
        indicator = {
            PullToRefreshDefaults.Indicator(
                state = state,
                isRefreshing = refreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = AppTheme.colors.background,
                color = AppTheme.colors.indicator
            )
        },
        content = content
    )
}
