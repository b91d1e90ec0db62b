/*
 * The shop search page: the search form under the nav bar; before a search, the recent keywords
 * (tap to search again, clear) and the shop's categories (a tap returns the category to the list
 * through onBack); after one, the products found, each opening its page, with the pager. Back
 * without a pick returns null.
 */
package app.ui.shop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import app.config.CurrencyUnit
import app.theme.AppDimens
import app.ui.components.AppCard
import app.ui.components.AppNavBar
import app.ui.components.AppSearchForm
import app.ui.components.AppText
import app.ui.components.EmptyState
import app.ui.components.ErrorState
import app.ui.components.PaginationFooter
import app.ui.components.clickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SearchScreen(
    state: ShopSearchState,
    onInputChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onClearHistory: () -> Unit,
    onBack: (String?) -> Unit,
    onCategoryTap: (String) -> Unit,
    onError: () -> Unit,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The effect is keyed on loginRequired, so it re-runs only when the flag changes, and it calls
    // onError only on a change to true; SearchViewModel sets the flag from a failed load and
    // clears it on each new submit or refresh.
    LaunchedEffect(state.loginRequired) { if (state.loginRequired) onError() }
    Column(Modifier.fillMaxSize()) {
        // Back from the nav bar passes null, which tells the caller that no category was picked.
        AppNavBar(title = "搜索商品", onBack = { onBack(null) })
        AppSearchForm(
            keyword = state.keyword,
            placeholder = "搜索商品名称",
            onKeywordChange = onInputChange,
            onSubmit = onSubmit,
            modifier = Modifier.padding(horizontal = AppDimens.pagePadding).testTag("shop-search-form"),
        )
        // The weight gives the list all the height left under the nav bar and the search form.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("shop-search-results"),
            contentPadding = PaddingValues(AppDimens.pagePadding),
            verticalArrangement = Arrangement.spacedBy(AppDimens.cardGap),
        ) {
            // The query is set only by a submit with a non-blank trimmed keyword, so typing alone
            // keeps the history and categories on screen until a search is actually run.
            if (state.query.isEmpty()) {
                if (state.history.isNotEmpty()) item(key = "history") {
                    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            AppText("最近搜索", Modifier.weight(1f), style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
                            AppText("清空", Modifier.clickable(onClick = onClearHistory), color = AppTheme.colors.primary)
                        }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
                            // onInputChange comes before onSubmit, so a submit that reads the
                            // keyword set through onInputChange, as SearchViewModel.submit does,
                            // searches the tapped keyword rather than the typed one.
                            state.history.forEach { keyword ->
                                AppText(keyword, Modifier.clickable { onInputChange(keyword); onSubmit() })
                            }
                        }
                    }
                }
                if (state.categories.isNotEmpty()) item(key = "categories") {
                    Column(verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs)) {
                        AppText("按分类浏览", style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS)) {
                            // A category tap leaves the page through onBack with the category's
                            // id, the same callback the nav bar uses with null.
                            state.categories.forEach { category ->
                                AppText(category.name, Modifier.clickable { onBack(category.id) }.testTag("shop-search-category-${category.id}"), color = AppTheme.colors.primary)
                            }
                        }
                    }
                }
            } else if (state.error != null && state.products.isEmpty()) {
                // The full-page error shows only when nothing is loaded. If page 2 fails while
                // page 1 is shown, the products stay, and the error reaches PaginationFooter
                // instead.
                item(key = "error") { ErrorState(message = state.error, onRetry = onRefresh) }
            } else if (!state.loading && state.products.isEmpty()) {
                item(key = "empty") { EmptyState(title = "没有找到相关商品", message = "换个关键词试试") }
            }
            // The products are listed outside the if chain, so they show in every branch. The
            // "shop-search-" prefix keeps their keys apart from the fixed section keys. LazyColumn
            // needs each product id to be unique across all loaded pages.
            items(state.products, key = { "shop-search-${it.id}" }) { product ->
                AppCard(onClick = { onCategoryTap(product.id) }, testTag = "shop-search-product-${product.id}") {
                    AppText(product.title, style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold))
                    AppText("${product.coinPrice} ${CurrencyUnit.symbol()}", color = AppTheme.colors.primary, style = AppTheme.type.caption)
                }
            }
            // The footer appears only once there are products. requestKey is the last loaded page
            // number.
            if (state.products.isNotEmpty()) item(key = "pagination") {
                PaginationFooter(state.hasMore, state.loadingMore, state.error, requestKey = state.page, onLoadMore = onLoadMore)
            }
        }
    }
}
