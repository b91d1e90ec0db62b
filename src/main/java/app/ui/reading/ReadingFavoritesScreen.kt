/*
 * Shows the reading favorites list from the view model's state and refreshes it on each resume, on
 * pull-to-refresh and on error retry. The composable reads vm.state on every recomposition and
 * lays out, in order, a loading indicator, an error with retry, an empty message, the entries and
 * a pagination footer. Several of these can appear together, such as the loading indicator above
 * entries that are already listed. The footer receives vm.loadMore as its retry action.
 */
package app.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.ui.components.AppTopBar
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.PaginationFooter
import app.ui.components.ReadingIcon
import app.ui.components.RefreshBox
import app.ui.components.contentInset
import app.ui.components.directoryArticle
import app.ui.theme.AppTheme

@Composable
fun ReadingFavoritesScreen(
    vm: ReadingFavoritesViewModel,
    onBack: () -> Unit,
    onOpenArticle: (detailUrl: String) -> Unit
) {
    val owner = LocalLifecycleOwner.current

    // Reload the favorites every time the screen comes back to the foreground
    DisposableEffect(owner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refresh()
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // Every branch below reads from this one state value, so they agree within a single
    // composition.
    val state = vm.state

    Column(modifier = Modifier.fillMaxSize()) {
        AppTopBar(
            title  = "阅读收藏",
            onBack = onBack
        )
        // weight(1f) gives the refresh area all the height left below the top bar.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh  = vm::refresh,
            modifier = Modifier.weight(1f).fillMaxWidth()
        ) {
            LazyColumn(
                modifier = Modifier.contentInset().fillMaxSize(),
                contentPadding = PaddingValues(AppTheme.dimens.contentPadding),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing)
            ) {
                if (state.loading) {
                    item {
                        ReadingIcon.Loading()
                    }
                }

                val error = state.error
                if (error != null) {
                    item {
                        ErrorState(
                            message = error,
                            onRetry = vm::refresh
                        )
                    }
                }

                // This appears only when nothing else explains an empty list, that is
                // loading=false, error=null and no entries.
                if (!state.loading && state.error == null && state.entries.isEmpty()) {
                    item {
                        EmptyState(
                            message = "当前目录暂无文章"
                        )
                    }
                }

                // Keys come from entry.id, so ids must be unique within entries because Compose
                // throws on duplicate keys. The same id is passed to onOpenArticle.
                items(
                    items    = state.entries,
                    key = { entry -> entry.id }
                ) { entry ->
                    directoryArticle(
                        entry = entry,
                        showThumbnail = true,
                        onClick = { onOpenArticle(entry.id) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // The footer is hidden for an empty list. It gets enabled=false while a full load,
                // a refresh or a list-level error is active, so the more-pages controls stay
                // disabled during those.
                if (state.entries.isNotEmpty()) {
                    item {
                        PaginationFooter(
                            requestKey = state.page,
                            hasMore = state.hasMore,
                            isLoading = state.loadingMore,
                            errorMessage = state.moreError,
                            onLoadMore = vm::loadMore,
                            canRetry = !state.loading && !state.refreshing && state.error == null
                        )
                    }
                }
            }
        }
    }
}
