/*
 * Renders the reading directory from one ReadingState. The screen has a top bar, an optional
 * subscription prompt card and a pull-to-refresh list. The list holds the filter chips, the error,
 * loading and empty states, the entries laid out in rows of the themed column count, and a
 * pagination footer. The composable keeps no list data of its own, and every user action goes back
 * out through a callback parameter. It keeps two pieces of local behaviour: a saved key that
 * scrolls the list back to the top when the filters change, and a one-shot effect that shows
 * state.message and then reports it as consumed.
 */
package app.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.BrandStyle
import app.model.ReadMode
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.AppTopBarIcon
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.LoadingSkeleton
import app.ui.components.LocalMessageHost
import app.ui.components.PaginationFooter
import app.ui.components.RefreshBox
import app.ui.components.SkeletonKind
import app.ui.components.contentWidth
import app.ui.components.directoryArticle
import app.ui.components.keyFor
import app.ui.theme.AppTheme
import app.ui.LocalBrandStyle
import app.ui.components.LocalShowDirectoryErrors

/**
 * onRetry defaults to onRefresh, so both error states reload everything unless the caller passes a
 * narrower retry. When likedCategoryCount is null, the prompt card shows its generic wording.
 */
@Composable
internal fun ReadingScreen(
    state: ReadingState,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onSelectCategory: (String) -> Unit,
    onOpenArticle: (String) -> Unit,
    onOpenWallet: () -> Unit,
    onOpenSearch: () -> Unit,
    onBack: (() -> Unit)?,
    onConsumeMessage: () -> Unit,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = onRefresh,
    onSubscribe: () -> Unit = {},
    onOpenDirectory: (String) -> Unit = {},
    showDirectoryError: Boolean = false,
    likedCategoryCount: Int? = null,
) {
    val colors = AppTheme.colors
    // Only cardGap is overridden. It comes from the "reading" page's item_gap, falls back to the
    // header page's item_gap, and is read as dp.
    val theme = LocalBrandStyle.current ?: BrandStyle.DEFAULT
    val dimens = AppTheme.dimens
    val cardGap = theme.getPageMeta("reading")
        .dimension("item_gap", theme.getHeaderPage().dimen("item_gap")).dp
    // columns sets the row chunking and the skeleton layout. A value of 1 also switches each entry
    // to its horizontal layout.
    val columns = theme.getPageMetaFor(ReadMode.Reading).gridColumns
    // This gates only the directory error item. Category errors always show, and the
    // showDirectoryError parameter controls the prompt card, not this item.
    val showErrors = LocalShowDirectoryErrors.current
    val messageHost = LocalMessageHost.current
    val listState = rememberLazyListState()
    // Any change to scope, category, sort, direction or snapshotAt changes this key. For example,
    // picking category c1 turns "all:null:new:desc:100" into "all:c1:new:desc:100".
    val stateKey = "${state.scope}:${state.selectedCategoryId}:${state.sort}:${state.direction}:${state.snapshotAt}"
    // The holder is saveable and starts equal to the current key. The first composition and a
    // restored screen with the same filters therefore keep their scroll position.
    val stateKeyHolder = rememberSaveable { mutableStateOf(stateKey) }
    // 筛选或排序条件变化时回到列表顶部
    LaunchedEffect(stateKey) {
        // The comparison skips the scroll when the key matches the saved one. This covers the
        // effect's first launch.
        if (stateKey != stateKeyHolder.value) {
            // The holder is updated only after the scroll. If another key change cancels this
            // effect, the holder still differs and the next launch scrolls again.
            listState.scrollToItem(0)
            stateKeyHolder.value = stateKey
        }
    }
    Column(
        modifier.fillMaxSize().background(Color.Transparent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Search is wired twice, through the actions map and the trailing icon. Both call
        // onOpenSearch, while the leading icon calls onSubscribe.
        AppNavBar(
            title = theme.getPageMeta("reading").title,
            subtitle = theme.getPageMeta("reading").subtitle.takeIf { it.isNotBlank() },
            onBack = onBack,
            menus = mapOf("search" to onOpenSearch),
            leading = {
                AppTopBarIcon(AppIcons.subscriptions(), "阅读订阅", onSubscribe)
            },
            trailingActions = {
                AppTopBarIcon(AppIcons.search(), "搜索阅读知识", onOpenSearch)
            },
        )
        // The whole card and its button both call onSubscribe.
        if (showDirectoryError) {
            AppCard(
                modifier = Modifier.contentWidth().fillMaxWidth().padding(horizontal = AppTheme.dimens.padStart, vertical = 8.dp),
                onClick = onSubscribe,
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(AppIcons.subscriptions())
                    Column(Modifier.weight(1f)) {
                        AppText("阅读订阅", style = AppTheme.type.title)
                        // A null count gives the generic line. Otherwise the count is inserted, so
                        // 3 gives "挑3类喜欢的内容".
                        AppText(
                            text = if (likedCategoryCount == null) "挑挑你喜欢的内容" else "挑${likedCategoryCount}类喜欢的内容",
                            style = AppTheme.type.body, color = AppTheme.colors.hint,
                        )
                    }
                    AppButton(text = "去订阅", onClick = onSubscribe, size = ButtonSize.Sm)
                }
            }
        }
        // The weight makes the refresh area fill the height left below the bar and the optional
        // card.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier.contentWidth().fillMaxSize().testTag("curation-directory"),
                contentPadding = PaddingValues(
                    start = dimens.padStart,
                    top = dimens.contentTop,
                    end = dimens.padEnd,
                    bottom = dimens.bottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(cardGap),
            ) {
                // The filters are always item 0, so scrolling to the top brings them into view.
                // The horizontal scroll lets any number of categories fit.
                item(key = "filters") {
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The scope chips count as selected only when no category is picked. A
                        // category chip is selected by id alone, whatever the scope.
                        if (state.hasSubscriptions) {
                            AppButton(
                                text = "订阅",
                                onClick = { onOpenDirectory("subscribed") },
                                style = ButtonStyle.Quiet,
                                size = ButtonSize.Sm,
                                selected = state.scope == "subscribed" && state.selectedCategoryId == null,
                            )
                        }
                        AppButton(
                            text = "全部",
                            onClick = { onOpenDirectory("all") },
                            style = ButtonStyle.Quiet,
                            size = ButtonSize.Sm,
                            selected = state.scope == "all" && state.selectedCategoryId == null,
                        )
                        state.categories.forEach { category ->
                            AppButton(
                                text = category.name,
                                onClick = { onSelectCategory(category.id) },
                                style = ButtonStyle.Quiet,
                                size = ButtonSize.Sm,
                                selected = state.selectedCategoryId == category.id,
                            )
                        }
                    }
                }
                // A failed category load shows above the list without hiding the entries below it.
                if (state.categoriesError != null) {
                    item(key = "categories-error") {
                        EmptyState(
                            title = "分类加载失败：${state.categoriesError}",
                            onAction = onRetry,
                        )
                    }
                }
                // A directory error shows only if the error is present and
                // LocalShowDirectoryErrors allows it.
                if (state.error != null && showErrors) {
                    item(key = "directory-error") {
                        EmptyState(
                            title = state.error,
                            onAction = onRetry,
                        )
                    }
                }
                when {
                    // Loading takes precedence over the empty state. The empty state needs no
                    // error, so an error with no entries shows no empty state, only the error item
                    // if allowed.
                    state.loading -> item(key = "directory-loading") { LoadingSkeleton(SkeletonKind.Reading, count = 2, columns = columns) }
                    state.entries.isEmpty() && state.error == null -> item(key = "directory-empty") { EmptyKnowledgeState() }
                }
                // Existing entries still render below the skeleton while loading. For example, 5
                // entries with 2 columns become the rows [a,b], [c,d], [e].
                val rows = state.entries.chunked(columns)
                // The key uses the row's first entry id through keyFor with the row index. first()
                // never throws here, because chunked produces no empty rows.
                itemsIndexed(
                    rows,
                    key = { index, row -> "reading-list-${keyFor(row.first().id, index)}" },
                ) { _, row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(dimens.columnGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each entry gets weight 1f, so the entries in a full row share the width
                        // equally.
                        row.forEach { entry ->
                            directoryArticle(
                                entry = entry,
                                horizontal = columns == 1,
                                onClick = { onOpenArticle(entry.id) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // A short last row gets one spacer weighted by its missing columns. With 2 columns and a final
                        // single entry, the spacer takes the second half, so the entry keeps its
                        // column width.
                        if (row.size < columns) Spacer(Modifier.weight((columns - row.size).toFloat()))
                    }
                }
                // The footer appears only once there are entries, so an empty or failed first load
                // shows no paging controls.
                if (state.entries.isNotEmpty()) {
                    // Auto-loading is off during an initial load, a refresh or a directory error.
                    // Otherwise the footer would request more pages over a list that is being
                    // replaced or has failed.
                    item(key = "directory-pagination") {
                        PaginationFooter(
                            hasMore = state.hasMore,
                            isLoading = state.loadingMore,
                            errorMessage = state.moreError,
                            requestKey = state.page,
                            onLoadMore = onLoadMore,
                            canRetry = !state.loading && !state.refreshing && state.error == null,
                        )
                    }
                }
            }
        }
    }
    // 展示一次性消息后通知上层已消费
    val message = state.message
    // The effect is keyed on the message, so recomposing with the same message does not show it
    // again. onConsumeMessage runs after show, and leaving the message null removes the effect.
    if (message != null) {
        LaunchedEffect(message) {
            messageHost.show(message)
            onConsumeMessage()
        }
    }
}
