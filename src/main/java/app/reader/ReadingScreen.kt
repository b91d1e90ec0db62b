/*
 * Renders the reading directory from a ReadingState snapshot and passes user actions out through
 * callback parameters instead of changing any state itself. A navigation bar sits above a
 * pull-to-refresh box that holds one lazy list. The list shows, in order, a category filter row,
 * error notices, a loading or empty placeholder, the entries packed into rows of a column count
 * taken from resources, and a pagination footer. The list jumps back to the top when the scope key
 * changes, and a one-shot message is handed to the app-wide message state and then reported as
 * consumed.
 */
package app.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.model.ProfileField
import app.ui.components.AppButton
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.components.ImageSource
import app.ui.components.AppImage
import app.ui.components.AppIcons
import app.ui.components.RefreshBox
import app.ui.components.AppNavBar
import app.ui.components.AppIconButton
import app.ui.components.LocalAppMessageState
import app.ui.components.PaginationFooter
import app.ui.components.ReadingCard
import app.ui.components.ReadingEmptyState
import app.ui.components.RetryNotice
import app.ui.components.listItemKey
import app.ui.components.screenMetrics
import app.ui.components.scrollFade
import app.ui.layout.ScreenDefaults
import app.cache.LocalIsTablet
import app.cache.LocalResourceBundle

/**
 * Stateless screen: every value shown comes from state. onRetryDirectory falls back to onRefresh
 * when the caller gives no separate retry action.
 */
@Composable
fun ReadingScreen(
  state: ReadingState,
  onRefresh: () -> Unit,
  onLoadMore: () -> Unit,
  onSelectCategory: (String) -> Unit,
  onOpenArticle: (String) -> Unit,
  onOpenWallet: () -> Unit,
  onOpenSearch: () -> Unit,
  onOpenHouseAd: (String) -> Unit,
    onBack: (() -> Unit)?,
  onConsumeMessage: () -> Unit,
  modifier: Modifier = Modifier,
  onRetryDirectory: () -> Unit = onRefresh,
  onRetryCategories: () -> Unit = {},
  onIgnoreCategory: (String) -> Unit = {},
) {
  ScreenDefaults.Apply()
  val resources = LocalResourceBundle.current
  // 列表间距取自资源配置中的 item_gap，缺省时使用全局间距。
  val screenPadding = screenMetrics().copy(itemGap = resources.screen("reading").dimension("item_gap", resources.spacing.dimension("item_gap")).dp)
  // Column count of the Reading surface. It sets the chunk size of the entry rows, the compact
  // flag on each card and the width of the filler. It must be at least 1, because chunked throws
  // IllegalArgumentException for a size of zero.
  val readingSurfaceTitle = resources.surface(ProfileField.Reading).columns
  val wideColumns = LocalIsTablet.current
  // 应用级全局提示状态。
  val messageState = LocalAppMessageState.current
  val listState = rememberLazyListState()
  // scope、分类或排序变更时将列表滚动回顶部。
  val scopeKey = "${state.scope}:${state.selectedCategoryId}:${state.sort}:${state.direction}"
  // Saved across recreation so a restored screen with an unchanged key keeps its scroll position
  // rather than being reset.
  var lastScopeKey by rememberSaveable { mutableStateOf(scopeKey) }
  // The effect also runs on first composition, so the comparison below is what stops a reset in
  // that case. Example: selecting category "c1" turns "all:null:…" into "all:c1:…", the keys
  // differ, and the list scrolls to item 0.
  androidx.compose.runtime.LaunchedEffect(scopeKey) {
    if (scopeKey != lastScopeKey) {
      listState.scrollToItem(0)
      lastScopeKey = scopeKey
    }
  }
  Column(modifier.fillMaxSize().background(Color.Transparent), horizontalAlignment = Alignment.CenterHorizontally) {
    val subtitle = resources.screen("reading").subtitle.takeIf(String::isNotBlank)
    // 顶部导航栏，标题与副标题取自资源配置。
    AppNavBar(
      title = resources.screen("reading").title,
      subtitle = subtitle,
        onBack = onBack,
      testTag = "reading-screen.reading-screen.header",
      actions = mapOf("search" to onOpenSearch),
      startContent = { AppIconButton(icon = AppIcons.Subscriptions, contentDescription = "阅读订阅", onClick = onRetryCategories) },
      endContent = { AppIconButton(icon = AppIcons.Search, contentDescription = "搜索阅读知识", onClick = onOpenSearch) },
    )
    // Weight 1f gives the refresh area all the height left under the navigation bar.
    RefreshBox(state.refreshing, onRefresh, Modifier.weight(1f).fillMaxWidth()) {
      LazyColumn(
        Modifier.scrollFade().fillMaxSize().testTag("curation-directory"),
        state = listState,
        contentPadding = PaddingValues(screenPadding.paddingStart, screenPadding.paddingTop, screenPadding.paddingEnd, screenPadding.paddingBottom),
        verticalArrangement = Arrangement.spacedBy(screenPadding.itemGap),
      ) {
        // 分类筛选按钮行，横向滚动。
        item(key = "filters") {
          Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // 按钮顺序从左到右为订阅、全部、其他分类。
            if (state.hasSubscriptions) {
              // Highlighted only for the subscribed scope with no category chosen, so it and a
              // category button are never highlighted together.
              AppButton(
                "订阅",
                { onIgnoreCategory("subscribed") },
                variant = ButtonVariant.Quiet,
                size = ButtonSize.Sm,
                selected = state.scope == "subscribed" && state.selectedCategoryId == null,
              )
            }
            AppButton(
              "全部",
              { onIgnoreCategory("all") },
              variant = ButtonVariant.Quiet,
              size = ButtonSize.Sm,
              selected = state.scope == "all" && state.selectedCategoryId == null,
            )
            // The filter keeps the order of state.categories, not of filterKeys. A category whose
            // id is missing from filterKeys gets no button.
            state.categories.filter { it.id in state.filterKeys }.forEach { category ->
              // 其他分类，只显示在筛选键中的分类。
              AppButton(
                category.name,
                { onSelectCategory(category.id) },
                variant = ButtonVariant.Quiet,
                size = ButtonSize.Sm,
                selected = state.selectedCategoryId == category.id,
              )
            }
          }
        }
        // A category failure is reported in its own row, separate from the directory error, and
        // its retry goes to onRetryDirectory.
        state.categoriesError?.let { categoriesError -> item(key = "categories-error") { RetryNotice(onRetryDirectory, message = "分类加载失败：$categoriesError") } }
        // The directory error row is added whenever the directory failed to load.
        state.error?.let { error -> item(key = "directory-error") { RetryNotice(onRetryDirectory, message = error) } }
        // While loading, a placeholder of at least two cards stands in for content. The empty
        // state needs not loading, no entries and no error, so it never appears alongside the
        // directory error row.
        if (state.loading) {
          item(key = "directory-loading") { AppImage(ImageSource.Reading, minimalCardCount = 2, columns = readingSurfaceTitle) }
        } else if (state.entries.isEmpty() && state.error == null) {
          item(key = "directory-empty") { ReadingEmptyState() }
        }
        // Example: 5 entries with 2 columns give rows of 2, 2 and 1.
        val subscriptionRows = state.entries.chunked(readingSurfaceTitle)
        itemsIndexed(
          subscriptionRows,
          key = { index, row -> "reading-list-${listItemKey(row.first().id, index)}" },
        ) { _, rowItem ->
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(screenPadding.columnGap), verticalAlignment = Alignment.Top) {
            // Each card gets weight 1f. With 2 columns, a last row of one card gets a filler of
            // weight 1, so that card keeps half the width instead of stretching.
            rowItem.forEach { entry -> ReadingCard(entry, readingSurfaceTitle == 1, { onOpenArticle(entry.id) }, Modifier.weight(1f)) }
            // 末行不满时用占位补齐宽度。
            if (rowItem.size < readingSurfaceTitle) { Spacer(Modifier.weight((readingSurfaceTitle - rowItem.size).toFloat())) }
          }
        }
        if (state.entries.isNotEmpty()) {
          // Shown only once entries exist. Load-more is disabled while loading, while refreshing
          // or while a directory error is present.
          item(key = "directory-pagination") { PaginationFooter(state.hasMore, state.loadingMore, state.moreError, state.page, onLoadMore, enabled = !state.loading && !state.refreshing && state.error == null) }
        }
      }
    }
  }
  // 一次性提示：交给全局提示状态显示，随后通知已消费。
  state.message?.let { message ->
    LaunchedEffect(message) { messageState.show(message); onConsumeMessage() }
  }
}
