/*
 * Renders a search page as a stateless composable: a search bar on top and a pull-to-refresh list
 * below, both driven by a SearchState snapshot and by callbacks for every user action. The list
 * shows one body: a prompt when the keyword is blank, a loading line, an error with retry, an
 * empty message, or the result cards. Once cards exist, it adds a pagination footer or an end
 * label after them. A remembered list state and a saved copy of the last query make the list jump
 * to the top only when the query actually changes.
 */
package app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.ui.components.AdLazyColumn
import app.ui.components.AppText2
import app.ui.components.ClickableCard
import app.ui.components.EmptyState2
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.SearchBar
import app.ui.components.invoke
import app.ui.components.keyFor
import app.ui.components.listContainer
import app.ui.theme.AppTheme
import search.ui.SearchState

/**
 * Reads state but never mutates it, so nothing on screen changes until the caller supplies a new
 * state in response to a callback. onLoadMore defaults to a no-op, so the footer's load action
 * does nothing unless the caller passes a handler.
 */
@Composable
fun SearchScreen(
    state: SearchState,
    onRefresh: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSelectCategory: (String) -> Unit,
    onUseHistory: (String) -> Unit,
    onClearHistory: () -> Unit,
    onOpenArticle: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onLoadMore: () -> Unit = { }
) {
    val colors = AppTheme.colors
    val listState = rememberLazyListState()
    // Starts equal to the current query and survives configuration changes, so the first
    // composition and a restored screen both see a matching value and keep their scroll position.
    var queryForScroll by rememberSaveable { mutableStateOf(state.query) }

    // Scroll back to the top whenever the query changes.
    LaunchedEffect(state.query) {
        // The effect also runs on first entry, and this comparison stops that run from scrolling.
        // For example, with a saved "a" and a state of "a", nothing happens; when the state
        // becomes "ab", the effect restarts, scrolls to index 0 at offset 0, and stores "ab".
        if (state.query != queryForScroll) {
            listState.scrollToItem(0, 0)
            queryForScroll = state.query
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchBar(
            searchText = state.searchText,
            placeholder = "搜索阅读内容",
            onSearchTextChange = onKeywordChange,
            onSearch = onUseHistory,
            onClearSearch = onBack
        )
        // weight(1f) comes from the Column scope and gives the refresh area all the height left
        // below the search bar.
        RefreshBox(
            refreshing = state.isLoading,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f)
        ) {
            val dimens = AppTheme.dimens
            AdLazyColumn(
                modifier = Modifier.listContainer(),
                state = listState,
                contentPadding = PaddingValues(
                    start = dimens.pageStart,
                    top = dimens.pageVertical,
                    end = dimens.pageEnd,
                    bottom = dimens.pageVertical
                ),
                verticalArrangement = Arrangement.spacedBy(dimens.itemSpacing)
            ) {
                // A keyword that is empty or only whitespace shows just the prompt line. No
                // header, results, error or footer appears, whatever the loading and error fields
                // hold.
                if (state.keyword.isBlank()) {
                    item {
                        AppText2(
                            text = "输入关键词开始搜索",
                            color = AppTheme.colors.textSecondary,
                            style = AppTheme.type.bodyMedium
                        )
                    }
                } else {
                    item {
                        AppText2(
                            text = "“${state.keyword}”的搜索结果",
                            color = colors.textSecondary,
                            style = AppTheme.type.bodyMedium,
                            modifier = Modifier.padding(bottom = 12.dp)
                        )
                    }
                    
                    val items = state.entries
                    // Branch order sets priority: initial loading hides both error and entries,
                    // and an error hides entries even when some are present. The empty-list
                    // message shows only when neither applies.
                    when {
                        state.isInitialLoading -> {
                            item {
                                AppText2(
                                    text = "正在搜索…",
                                    color = AppTheme.colors.textSecondary,
                                    style = AppTheme.type.bodyMedium
                                )
                            }
                        }

                        state.error != null -> {
                            item {
                                EmptyState2(
                                    message = state.error,
                                    onRetry = onRefresh
                                )
                            }
                        }

                        items.isEmpty() -> {
                            item {
                                AppText2(
                                    text = "没有找到相关内容",
                                    color = AppTheme.colors.textSecondary,
                                    style = AppTheme.type.bodyMedium
                                )
                            }
                        }

                        else -> {
                            // Each key is built from the entry id and its position by keyFor. The
                            // lazy list needs keys that are unique within the list, so keyFor's
                            // results must differ for every entry shown.
                            itemsIndexed(
                                items = items,
                                key = { index, item -> keyFor(item.id, index) }
                            ) { _, item ->
                                ClickableCard(
                                    entry = item,
                                    onClick = { onOpenArticle(item.id) }
                                )
                            }
                        }
                    }
                    
                    // These three conditions match the case where the when block rendered cards,
                    // so a footer never sits under the loading line, an error or the empty
                    // message.
                    if (!state.isInitialLoading && state.error == null && items.isNotEmpty()) {
                        // The paging footer appears while more results remain, and loads them as it
                        // comes into view. Once none remain the centred end label is shown instead.
                        if (state.hasMore) {
                            item {
                                PaginationFooter(
                                    isLoading = state.isLoadingMore,
                                    hasMore = state.hasMore,
                                    errorMessage = state.footerText,
                                    requestKey = state.footerKey,
                                    onLoadMore = onLoadMore,
                                    canRetry = !state.isInitialLoading && !state.isLoading
                                )
                            }
                        } else {
                            item {
                                AppText2(
                                    text = "已经到底了",
                                    color = colors.textSecondary,
                                    style = AppTheme.type.bodyMedium,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
